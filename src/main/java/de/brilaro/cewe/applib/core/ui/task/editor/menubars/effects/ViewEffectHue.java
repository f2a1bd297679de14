package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the Hue effect.
 */
public class ViewEffectHue extends AbsViewEffect {

	public ViewEffectHue(Context context) {
		super(context);
	}
}
