package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

import de.brilaro.android.views.colorpicker.RecentColorController;

/**
 * The settings of the BoostUp effect (its strength); the editor's recent colours are not used by
 * it, as BoostUp has no colour setting.
 */
public class ViewEffectBoostUp extends AbsViewEffect {

	public ViewEffectBoostUp(Context context, RecentColorController recentColorController) {
		super(context);
	}
}
