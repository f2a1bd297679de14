package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the Vignette effect.
 */
public class ViewEffectVignette extends AbsViewEffect {

	public ViewEffectVignette(Context context) {
		super(context);
	}
}
