package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the TuneImage effect.
 */
public class ViewEffectTuneImage extends AbsViewEffect {

	public ViewEffectTuneImage(Context context) {
		super(context);
	}
}
