/*
 * Builds a chain of mip levels by halving width and height, either as sizes alone or as scaled
 * bitmaps. It also picks the smallest level that still covers a target size. createMipLevels
 * produces the size sequence that the other two methods build on.
 */
package com.brilaro.wdg;

import java.util.ArrayList;
import java.util.List;

public class MipmapCalculator {
	/**
	 * Smallest side a level may have; halving stops once either side would drop below it.
	 */
	private int mMinRes = 1;

	public static class MipLevel {
		private final int level;
		private final Dimension dimension;

		public MipLevel(int level, Dimension dimension) {
			super();
			this.level = level;
			this.dimension = dimension;
		}

		public int getLevel() {
			return level;
		}

		public Dimension getDimension() {
			return dimension;
		}

		@Override
		public String toString() {
			return "MipLevel [level=" + level + ", dimension=" + dimension + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
			result = prime * result + level;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MipLevel other = (MipLevel) obj;
			if (dimension == null) {
				if (other.dimension != null)
					return false;
			} else if (!dimension.equals(other.dimension))
				return false;
			if (level != other.level)
				return false;
			return true;
		}

	}

	public static class BitmapMipLevel {
		private final int level;
		private final IBitmap bitmap;

		public BitmapMipLevel(int level, IBitmap bitmap) {
			super();
			this.level = level;
			this.bitmap = bitmap;
		}

		public int getLevel() {
			return level;
		}

		public IBitmap getBitmap() {
			return bitmap;
		}

	}

	/**
	 * Level 0 is always dim itself, even if it is below mMinRes. Integer division floors each
	 * side: 100x30 yields 100x30, 50x15, 25x7, 12x3 and 6x1, then 3x0 stops the loop, giving five
	 * levels.
	 */
	public List<MipLevel> createMipLevels(Dimension dim) {
		List<MipLevel> result = new ArrayList<MipLevel>();

		int w = dim.getWidth();
		int h = dim.getHeight();

		result.add(new MipLevel(0, dim));

		int mipLevel = 1;
		w = w / 2;
		h = h / 2;
		while (w >= mMinRes && h >= mMinRes) {
			Dimension newDim = new Dimension(w, h);
			result.add(new MipLevel(mipLevel, newDim));
			w = w / 2;
			h = h / 2;
			mipLevel++;
		}

		return result;
	}

	public List<BitmapMipLevel> createMipmap(IBitmap bitmap, boolean equalizeLightness) {
		List<MipLevel> levels = createMipLevels(new Dimension(bitmap.getWidth(), bitmap.getHeight()));
		List<BitmapMipLevel> resultLevels = new ArrayList<MipmapCalculator.BitmapMipLevel>();
		// Each level is scaled from the previous level's bitmap, not from the original, so quality
		// loss compounds down the chain.
		IBitmap scaled = bitmap;
		for (MipLevel level : levels) {
			IBitmap next = UtilBitmap.createBitmap(scaled, level.getDimension().getWidth(), level.getDimension().getHeight(), equalizeLightness);
			if (next == scaled) {
				// the source was returned unscaled, so keep an own copy of the original
				scaled = UtilBitmap.copy(bitmap);
			} else {
				scaled = next;
			}
			resultLevels.add(new BitmapMipLevel(level.getLevel(), scaled));
		}
		return resultLevels;
	}

	/**
	 * Walks from the largest level and returns the last one whose sides are both at least
	 * dimToFit. If dimToFit is larger than dim, level 0 is returned anyway. For 100x30 fitting
	 * 20x5, 25x7 passes and 12x3 fails, so level 2 is returned.
	 */
	public MipLevel getNearestLevel(Dimension dim, Dimension dimToFit) {
		List<MipLevel> levels = createMipLevels(dim);
		MipLevel current = levels.get(0);

		for (int i = 1; i < levels.size(); i++) {
			MipLevel next = levels.get(i);

			if (next.getDimension().getWidth() >= dimToFit.getWidth() && next.getDimension().getHeight() >= dimToFit.getHeight()) {
				current = next;
			} else {
				return current;
			}
		}
		return current;
	}
}
