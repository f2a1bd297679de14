package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the WhiteBalance effect.
 */
public class ViewEffectWhiteBalance extends AbsViewEffect {

	public ViewEffectWhiteBalance(Context context) {
		super(context);
	}
}
