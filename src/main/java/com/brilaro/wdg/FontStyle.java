/*
 * Describes a font by weight, width and slant as an immutable value that compares equal on all
 * three fields. Each nested enum pairs its constants with an integer code and offers a reverse
 * lookup. Slant and Width need an exact code and return null otherwise. Weight snaps any number to
 * the nearest weight and also accepts a few keywords.
 */
package com.brilaro.wdg;

public class FontStyle {
	/**
	 * DEFAULT has following style properties:
	 * <ul>
	 * <li>NORMAL_WEIGHT</li>
	 * <li>NORMAL_WIDTH</li>
	 * <li>UPRIGHT_SLANT</li>
	 * </ul>
	 * */
	public static final FontStyle DEFAULT = new FontStyle(Weight.NORMAL_WEIGHT, Width.NORMAL_WIDTH, Slant.UPRIGHT_SLANT);

	public static enum Slant {
		UPRIGHT_SLANT(0x0), ITALIC_SLANT(0x1);

		private final int mValue;
		/**
		 * Caches values() once, because values() returns a new array on every call and the lookup
		 * below would otherwise allocate each time.
		 */
		private final static Slant[] TMP = Slant.values();

		private Slant(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public static Slant getByValue(int value) {
			for (Slant slant : TMP) {
				if (slant.mValue == value)
					return slant;
			}
			return null;
		}
	}

	public static enum Weight {
		THIN_WEIGHT(100), EXTRALIGHT_WEIGHT(200), LIGHT_WEIGHT(300), NORMAL_WEIGHT(400), MEDIUM_WEIGHT(500), SEMIBOLD_WEIGHT(600), BOLD_WEIGHT(
				700), EXTRABOLD_WEIGHT(800), BLACK_WEIGHT(900);

		private final int mWeight;
		private final static Weight[] TMP = Weight.values();

		private Weight(int weight) {
			mWeight = weight;
		}

		public int getValue() {
			return mWeight;
		}

		public static Weight getByValue(int value) {
			Weight result = null;
			// Nearest-weight search. The strict > keeps the earlier, lighter constant on a tie, so
			// 450 (50 from both NORMAL and MEDIUM) gives NORMAL_WEIGHT. Out-of-range input clamps:
			// 1000 gives BLACK_WEIGHT and -5 gives THIN_WEIGHT.
			for (Weight weight : TMP) {
				if (result == null
						|| Math.abs(result.mWeight - value) > Math.abs(weight.mWeight - value))
					result = weight;
			}
			return result;
		}

		/**
		 * Keywords match case-insensitively and map to fixed weights: "bolder" is always EXTRABOLD
		 * and "lighter" always EXTRALIGHT. Any other text is parsed as a number and snapped, so
		 * "450" gives NORMAL_WEIGHT. Null or non-numeric text yields dflt.
		 */
		public static Weight getByValue(String value, Weight dflt) {
			if (value == null)
				return dflt;
			else if (value.equalsIgnoreCase("normal"))
				return NORMAL_WEIGHT;
			else if (value.equalsIgnoreCase("bold"))
				return BOLD_WEIGHT;
			else if (value.equalsIgnoreCase("bolder"))
				return EXTRABOLD_WEIGHT;
			else if (value.equalsIgnoreCase("lighter"))
				return EXTRALIGHT_WEIGHT;
			else {
				try {
					Weight result = getByValue(Integer.parseInt(value));
					return result != null ? result : dflt;
				} catch (NumberFormatException e) {
					return dflt;
				}
			}
		}
	}

	public static enum Width {
		ULTRACONDENSED_WIDTH(0x1), EXTRACONDENSED_WIDTH(0x2), CONDENSED_WIDTH(0x3), SEMICONDENSED_WIDTH(
				0x4), NORMAL_WIDTH(0x5), SEMIEXPANDED_WIDTH(0x6), EXPANDED_WIDTH(0x7), EXTRAEXPANDED_WIDTH(
				0x8), ULTRAEXPANDED_WIDTH(0x9);

		private final int mValue;
		private final static Width[] TMP = Width.values();

		private Width(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Only the codes 1 to 9 match, so 0 or 10 returns null.
		 */
		public static Width getByValue(int value) {
			for (Width width : TMP) {
				if (width.mValue == value)
					return width;
			}
			return null;
		}
	}

	private final Slant mSlant;
	private final Weight mWeight;
	private final Width mWidth;

	/**
	 * Constructs a font specification for finding fonts.
	 * 
	 * @param weight
	 *            The weight of the font. This may be e.g.
	 *            {@link Weight#THIN_WEIGHT} or
	 *            {@link Weight#NORMAL_WEIGHT}.
	 * @param width
	 *            The width of the font.
	 * @param slant
	 *            The slant of the font; this can be upright or italic.
	 * 
	 */
	public FontStyle(Weight weight, Width width, Slant slant) {
		// No argument is checked, so any field may be null; equals and hashCode both handle null
		// fields.
		mWeight = weight;
		mWidth = width;
		mSlant = slant;
	}

	public Weight getWeight() {
		return mWeight;
	}

	public Width getWidth() {
		return mWidth;
	}

	public Slant getSlant() {
		return mSlant;
	}

	public boolean isItalic() {
		return mSlant == Slant.ITALIC_SLANT;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass() means an instance of a subclass never equals a plain FontStyle,
		// even with the same fields.
		if (o == null || getClass() != o.getClass())
			return false;

		FontStyle fontStyle = (FontStyle) o;

		if (mSlant != fontStyle.mSlant)
			return false;
		if (mWeight != fontStyle.mWeight)
			return false;
		if (mWidth != fontStyle.mWidth)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, so equal styles get equal hash
		// codes.
		int result = mWeight != null ? mWeight.hashCode() : 0;
		result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
		result = 31 * result + (mSlant != null ? mSlant.hashCode() : 0);
		return result;
	}
}
