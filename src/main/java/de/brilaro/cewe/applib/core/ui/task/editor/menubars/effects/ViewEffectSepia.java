package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the Sepia effect.
 */
public class ViewEffectSepia extends AbsViewEffect {

	public ViewEffectSepia(Context context) {
		super(context);
	}
}
