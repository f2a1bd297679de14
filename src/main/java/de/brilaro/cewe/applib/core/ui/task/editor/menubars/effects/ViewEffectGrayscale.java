package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the Grayscale effect.
 */
public class ViewEffectGrayscale extends AbsViewEffect {

	public ViewEffectGrayscale(Context context) {
		super(context);
	}
}
