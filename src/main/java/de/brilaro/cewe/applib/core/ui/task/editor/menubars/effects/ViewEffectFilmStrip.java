package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

/**
 * The settings of the FilmStrip effect.
 */
public class ViewEffectFilmStrip extends AbsViewEffect {

	public ViewEffectFilmStrip(Context context) {
		super(context);
	}
}
