package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the WeightedGrayscale effect.
 */
public class ViewEffectWeightedGrayscale extends AbsViewEffect {

	public ViewEffectWeightedGrayscale(Context context) {
		super(context);
	}
}
