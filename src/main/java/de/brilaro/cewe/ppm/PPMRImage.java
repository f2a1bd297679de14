package de.brilaro.cewe.ppm;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * WDYPPM implementation of {@link RImage}
 */
public class PPMRImage extends PPMRObject implements RImage {
	/**
	 * Null for instances built from a bare Area, so every wrapped-image call must check it or be
	 * preceded by a custom field check.
	 */
	private final AreaImage mAreaImage;
	/**
	 * The data uri of a custom image
	 */
	private Id              customURI;
	/**
	 * The custom image matrix
	 */
	private float[]         customMatrix;

	/**
	 * Creation of a custom image on an {@link Area}
	 * @param area the PPM image area
	 * @param customURI the data uri
	 * @param customMatrix the image matrix
	 */
	public PPMRImage(Area area, Id customURI, float[] customMatrix) {
		// The Area constructor leaves mAreaImage null; customURI and customMatrix then take the
		// place of the wrapped image's data.
		this(area);
		this.customURI = customURI;
		this.customMatrix = customMatrix;
	}

	/**
	 * Wraps the given {@link AreaImage}
	 */
	public PPMRImage(AreaImage mAreaImage) {
		super(mAreaImage.getArea());
		this.mAreaImage = mAreaImage;
	}

	/**
	 * Internal creation for {@link Area} support
	 * @param area the PPM image area
	 */
	public PPMRImage(Area area) {
		super(area);
		this.mAreaImage = null;
	}

	/**
	 * Factory method wrapping an {@link AreaImage}
	 * @param areaImage to wrap
	 * @return valid PPMRImage instance
	 */
	public static PPMRImage createFromImage(AreaImage areaImage) {
		return new PPMRImage(areaImage);
	}

	/**
	 * Factory method to get custom images
	 * @param area to save original grid position and other values to
	 * @param customURI the data uri
	 * @param customMatrix the image matrix
	 * @return valid PPMRImage instance
	 */
	public static PPMRImage createCustom(Area area, Id customURI, float[] customMatrix) {
		// Same result as the three-argument constructor: no wrapped image, custom fields set.
		PPMRImage returnImage = new PPMRImage(area);
		returnImage.customMatrix = customMatrix;
		returnImage.customURI = customURI;
		return returnImage;
	}

	/**
	 * fills a float array with the 3x3 image matrix
	 * @param matrix initialized array of at least 9 elements
	 */
	@Override
	public void getInnerImageMatrix(float[] matrix) {
		// A custom matrix takes precedence. Exactly nine floats are copied, so customMatrix must
		// hold at least nine as well.
		if(customMatrix != null) {
			System.arraycopy(customMatrix, 0, matrix, 0, 9);
		} else {
			mAreaImage.getImageMatrix(matrix);
		}
	}

	/**
	 * @return Id the data uri
	 */
	@Override
	public Id getFile() {
		// A custom URI wins over the id of the wrapped image.
		if(customURI != null) {
			return customURI;
		}
		return mAreaImage.getImage();
	}

	/**
	 * @return decoration of the image area or null
	 */
	@Override
	public AreaDecoration getDecoration() {
		// Only wrapped images report a decoration; custom and area-only instances return null.
		return mAreaImage != null ? mAreaImage.getArea().getAbstraction(AreaDecoration.class) : null;
	}

	/**
	 * @return the image effects or null
	 */
	@Override
	public List<FilterSettings> getEffects() {
		// Effects belong to the wrapped image, so none are reported once a custom URI replaces its
		// data.
		if(customURI == null && mAreaImage != null && mAreaImage.getImageEffects() != null) {
			return mAreaImage.getImageEffects();
		}
		return null;
	}

	/**
	 * @return Image
	 */
	@Override
	public RType getType() {
		return RType.Image;
	}

	/**
	 * @return the id of the area
	 */
	@Override
	public String getId() {
		return getArea().getId();
	}

	@Override
	public boolean isEmpty() {
		// Area-only and custom instances always count as non-empty.
		if(mAreaImage == null) {
			return false;
		}
		return mAreaImage.isEmpty();
	}

	@Override
	public BorderSettings getBorderSettings() {
		// Border settings are read only through the wrapped image's area; null without an
		// AreaBorder abstraction.
		if(
				mAreaImage != null &&
				mAreaImage.getArea() != null &&
				mAreaImage.getArea().hasAbstraction(AreaBorder.class)) {
			return mAreaImage.getArea().getAbstraction(AreaBorder.class).getBorderSettings();
		}
		return null;
	}

	@Override
	public boolean isFixedBorder() {

		// The border is fixed outside the USER_3 subgroup and for areas without AreaBorder; only
		// otherwise does the marker helper decide.
		if(getArea().getParentSubGroup().getId() != SubGroupId.USER_3) {
			return true;
		}

		if(!getArea().hasAbstraction(AreaBorder.class)) {
			return true;
		}

		return getArea().getMarkerHelper().isFixedBorder();
	}
}
