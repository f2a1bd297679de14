package de.brilaro.cewe.wdyppm.v1;

/**
 * The image effects and borders the editor offers; an effect's name is the filter id of its
 * settings (compared ignoring case, e.g. "sepianew" is SepiaNew).
 */
public enum EffectType {
    BoostUp, Grayscale, WeightedGrayscale, Hue, Sepia, SepiaNew, PerfectlyClearDefault, PerfectlyClearFixDark,
    PerfectlyClearFixTint, TuneImage, WhiteBalance, Vignette, VignetteNew, FilmStrip,
    Border4x9, BorderSolid, BorderAlternative, BorderArtistic, BorderRounded, BorderBrush, BorderTape;

    /**
     * The type of the given name or filter id, ignoring case.
     *
     * @throws IllegalArgumentException for an unknown or null name
     */
    public static EffectType fromString(String name) {
        if (name != null) {
            for (EffectType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
        }
        throw new IllegalArgumentException("no effect " + name);
    }
}
