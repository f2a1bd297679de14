package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the PerfectClear effect.
 */
public class ViewEffectPerfectClear extends AbsViewEffect {

	public ViewEffectPerfectClear(Context context) {
		super(context);
	}
}
