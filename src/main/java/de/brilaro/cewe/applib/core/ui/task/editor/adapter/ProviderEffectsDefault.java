/*
 * Builds the list of photo effects offered by the editor, each entry pairing an EffectType with a
 * localized name and a drawable. A boolean resource decides whether a PerfectlyClearDefault entry
 * leads the list, and seven further effects always follow it in a fixed order.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.EffectType;

public class ProviderEffectsDefault implements IProviderEffects {

    @Override
    public AdapterEffects.Effect[] getEffects(Context context) {
        // Index of the next free slot. It starts at 0 and becomes 1 when the optional entry takes
        // slot 0, so every later entry shifts by one.
        int offset = 0;
        boolean enablePerfectlyClear = context.getResources().getBoolean(R.bool.enable_perfectly_clear);
        // The length is seven fixed entries plus one optional entry. With the flag on, the array
        // has 8 slots, TuneImage lands at 1 and Hue at 7. With the flag off, it has 7 slots,
        // TuneImage is at 0 and Hue at 6.
        AdapterEffects.Effect[] effects = new AdapterEffects.Effect[7 + (enablePerfectlyClear ? 1 : 0)];
        if (enablePerfectlyClear) {
            effects[offset] = new AdapterEffects.Effect();
            // Writing slot 0 directly matches effects[offset] here, because offset is still 0 at
            // this point.
            effects[0].setType(EffectType.PerfectlyClearDefault);
            effects[0].setName(context.getString(R.string.pb_effect_fix));
            effects[0].setImage(R.drawable.uis_editor_effects_fix);
            offset = 1;
        }
        effects[offset] = new AdapterEffects.Effect();
        effects[offset].setType(EffectType.TuneImage);
        effects[offset].setName(context.getString(R.string.pb_effect_tune_image));
        effects[offset].setImage(R.drawable.uis_editor_effect_brightness);
        offset++;
        effects[offset] = new AdapterEffects.Effect();
        effects[offset].setType(EffectType.WeightedGrayscale);
        effects[offset].setName(context.getString(R.string.pb_effect_grayscale));
        effects[offset].setImage(R.drawable.uis_editor_effect_grayscale);
        offset++;
        effects[offset] = new AdapterEffects.Effect();
        effects[offset].setType(EffectType.SepiaNew);
        effects[offset].setName(context.getString(R.string.pb_effect_sepia));
        effects[offset].setImage(R.drawable.uis_editor_effect_sepia);
        offset++;
        effects[offset] = new AdapterEffects.Effect();
        effects[offset].setType(EffectType.BoostUp);
        effects[offset].setName(context.getString(R.string.pb_effect_boostup));
        effects[offset].setImage(R.drawable.uis_editor_effect_boostup);
        offset++;
        effects[offset] = new AdapterEffects.Effect();
        effects[offset].setType(EffectType.VignetteNew);
        effects[offset].setName(context.getString(R.string.pb_effect_vignette));
        effects[offset].setImage(R.drawable.uis_editor_effect_vignette);
        offset++;
        effects[offset] = new AdapterEffects.Effect();
        effects[offset].setType(EffectType.WhiteBalance);
        effects[offset].setName(context.getString(R.string.pb_effect_white_balance));
        effects[offset].setImage(R.drawable.uis_editor_effect_white_balance);
        offset++;
        effects[offset] = new AdapterEffects.Effect();
        effects[offset].setType(EffectType.Hue);
        effects[offset].setName(context.getString(R.string.pb_effect_hue));
        effects[offset].setImage(R.drawable.uis_editor_effect_hue);
        // Hue gets no increment after it because it fills the last slot. Adding another effect
        // means raising the fixed count in the array size as well, or the next write goes out of
        // bounds.
        return effects;
    }
}
