package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.res.Resources;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.Template;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * Helper class to create properties/settings (FilterSettings) to a specified effect
 * and one to get the title of this effect
 */
public class EffectsFactory {
	static {
		// the effects' settings come from the filters registered by their ids
		com.brilaro.wdg.filter.effects.Effects.registerAll();
	}

	/**
	 * Maps an effect type to the filter id known to ImageFilterFactory. FilmStrip and the border
	 * types have no id here.
	 */
	public static String effectType2Id(EffectType type) {
		switch (type) {
			case BoostUp:
				return "boostup";
			case Grayscale:
				return "grayscale";
			case WeightedGrayscale:
				return "weightedgrayscale";
			case Hue:
				return "hue";
			case Sepia:
				return "sepia";
			case SepiaNew:
				return "sepianew";
			case PerfectlyClearDefault:
				return "perfectlycleardefault";
			case PerfectlyClearFixDark:
				return "perfectlyclearfixdark";
			case PerfectlyClearFixTint:
				return "perfectlyclearfixtint";
			case TuneImage:
				return "tuneimage";
			case WhiteBalance:
				return "whitebalance";
			case Vignette:
				return "vignette";
			case VignetteNew:
				return "vignettenew";
		}
		// Reached for every type not listed above, such as FilmStrip or any border.
		throw new RuntimeException("Failed to create Properties to effect: " + type.name());
	}

	/**
	 * returns the modifiable settings of the first template of the filter associated to the specified effect;
	 * throws a RuntimeException if the effect is not supported
	 */
	public static FilterSettings createEffectProperties(EffectType type) {
		// Uses the first template of the filter, so the filter must provide at least one. Unmapped
		// types throw from effectType2Id.
		return ((Template) ImageFilterFactory.getFilter(effectType2Id(type)).getTemplates().get(0)).modifiableSettings();
	}

	/**
	 * Will return the localized title to the specified effect type.
	 * If there is no title associated to the effect type a default string with all to the type
	 * related information will be returned for easier debugging.
	 */

	public static String getStrEffect(Resources resources, String effect) {
		try {
			// Several types share one title: both grayscales, both sepias, the three
			// PerfectlyClear variants and both vignettes. A string that is not an effect name is
			// caught below.
			switch (EffectType.fromString(effect)) {
				// Effects
				case BoostUp:
					return resources.getString(R.string.pb_effect_boostup);
				case Grayscale:
					return resources.getString(R.string.pb_effect_grayscale);
				case WeightedGrayscale:
					return resources.getString(R.string.pb_effect_grayscale);
				case Hue:
					return resources.getString(R.string.pb_effect_hue);
				case Sepia:
					return resources.getString(R.string.pb_effect_sepia);
				case SepiaNew:
					return resources.getString(R.string.pb_effect_sepia);
				case PerfectlyClearDefault:
					return resources.getString(R.string.pb_effect_fix);
				case PerfectlyClearFixDark:
					return resources.getString(R.string.pb_effect_fix);
				case PerfectlyClearFixTint:
					return resources.getString(R.string.pb_effect_fix);
				case TuneImage:
					return resources.getString(R.string.pb_effect_tune_image);
				case WhiteBalance:
					return resources.getString(R.string.pb_effect_white_balance);
				case Vignette:
					return resources.getString(R.string.pb_effect_vignette);
				case VignetteNew:
					return resources.getString(R.string.pb_effect_vignette);
				case FilmStrip:
					return resources.getString(R.string.pb_effect_filmstrip);

				// Borders
				case Border4x9:
					return resources.getString(R.string.pb_border_4_x_9);
				case BorderSolid:
					return resources.getString(R.string.pb_border_black);
				case BorderAlternative:
					return resources.getString(R.string.pb_border_alternative);
				case BorderArtistic:
					return resources.getString(R.string.pb_border_artistic);
				case BorderRounded:
					return resources.getString(R.string.pb_border_rounded_black);
				case BorderBrush:
					return resources.getString(R.string.pb_border_brush);
				case BorderTape:
					return resources.getString(R.string.pb_border_tape);
				// Types without a title fall through to the generic text returned after the try
				// block.
				default:
					break;
			}
		} catch (IllegalArgumentException e) {
			// The raw string is returned so the unknown name stays visible.
			return "Failed to get title to: " + effect;
		}
		return "Title to this effect not defined";
	}
}
