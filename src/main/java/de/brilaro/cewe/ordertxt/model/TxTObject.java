/*
 * An abstract layout node that holds a placed object's source file, position, size, stacking
 * order, rotation, optional text, id links and optional splits, and turns them into an
 * OrderPositionPart. Setters fill the fields, and asOrderPositionPart then reads them all, so the
 * file, x, y, width and height must be set before that call. Subclasses inherit the XTCI type
 * lookup, which is driven by the file.
 */
package de.brilaro.cewe.ordertxt.model;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scalar.UnitLength;

import de.brilaro.cewe.xtci.enums.OrderPartType;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.Split;
import de.brilaro.cewe.xtci.model.Splits;
import de.brilaro.core.log.Log;

import java.io.File;

/**
 * A generic layout node for all object instances (e.g. image)
 *
 */
public abstract class TxTObject {

	private File file;
	private Scalar<UnitLength> x, y;
	private int z;
	private Scalar<UnitLength> width, height;
	private int rotation;
	private String text;
	private Integer uniqueId;
	private Integer refObject;

	/**
	 * When non-null, the splits decide the part's reported file size and are also attached to the
	 * part.
	 */
	private Splits splits;

	public Scalar<UnitLength> getX() {

		return x;
	}

	public void setX(Scalar<UnitLength> x) {

		this.x = x;
	}

	public Scalar<UnitLength> getY() {

		return y;
	}

	public void setY(Scalar<UnitLength> y) {

		this.y = y;
	}

	public int getZ() {

		return z;
	}

	public void setZ(int z) {
		this.z = z;

	}

	public Scalar<UnitLength> getWidth() {

		return width;
	}

	public void setWidth(Scalar<UnitLength> width) {

		this.width = width;
	}

	public Scalar<UnitLength> getHeight() {

		return height;
	}

	public void setHeight(Scalar<UnitLength> height) {

		this.height = height;
	}

	public int getRotation() {

		return rotation;
	}

	public void setRotation(int rotation) {

		this.rotation = rotation;
	}

	public File getFile() {

		return file;
	}

	public void setFile(File file) {

		this.file = file;
	}

	/**
	 * Precondition: file, x, y, width and height are non-null, because each is dereferenced here
	 * without a check.
	 */
	public OrderPositionPart asOrderPositionPart() {

		OrderPositionPart part = new OrderPositionPart();

		part.setPositionZ(getZ());

		// With splits, the size is the sum of the split sizes, added up in a long and then cast to
		// int; without splits it is the file's length on disk.
		if (splits != null) {
			long filesize = 0;

			for (Split split : splits.getSplits()) {
				filesize += split.getFilesize();
			}

			part.setFilesize((int) filesize);
		} else {
			part.setFilesize((int) getFile().length());
		}

		part.setType(getXTCIType().getId());
		part.setFilename(getFile().getAbsolutePath());
		// Lengths are written in tenths of a millimetre through convertTo10OfAmm.
		part.setPositionX(convertTo10OfAmm(getX()));
		part.setPositionY(convertTo10OfAmm(getY()));
		part.setPositionZ(getZ());
		part.setWidth(convertTo10OfAmm(getWidth()));
		part.setHeight(convertTo10OfAmm(getHeight()));
		part.setRotation(fixOrientation(getRotation()));

		// The optional id, reference, text and splits are copied only when set, so the part
		// otherwise keeps its own defaults.
		if (uniqueId != null) {
			part.setUniqueIdTag(uniqueId);
		}

		if (refObject != null) {
			part.setReferenceOrderPartId(refObject);
		}

		if (text != null) {
			part.setText(text);
		}

		if (splits != null) {
			part.setSplits(splits);
		}

		return part;
	}

	/*
	 * Returns the rotation within a range of 0-360 degrees.
	 * Rotation can be negative or exceed 360 degree
	 */
	private int fixOrientation(float rotation) {
		// The float is cut to an int first, so 359.9 becomes 359. Java's % keeps the sign of the
		// dividend, so -90 stays -90 here and becomes 270 below, while 450 becomes 90.
		int retVal = ((int) rotation) % 360;

		if (retVal < 0) {
			retVal += 360;
		}

		return retVal;
	}

	private int convertTo10OfAmm(Scalar<UnitLength> mm) {
		return mm.getAs(UnitLength.TenthsOfAMillimeter).intValue();
	}


	public String getText() {

		return text;
	}


	public void setText(String text) {

		this.text = text;
	}

	/**
	 * The order part type is worked out from the file alone, so changing the file can change the
	 * type.
	 */
	public OrderPartType getXTCIType() {
		return OrderPartType.determineType(getFile());
	}


	public Integer getUniqueId() {
		return uniqueId;
	}

	/**
	 * Sets the id which is written as unique id tag of the order part.
	 */
	public void setUniqueId(Integer id) {
		uniqueId = id;
		Log.d(getClass(),toString()+".setUniqueId("+id+")");
	}


	public Integer getRefObject() {
		return refObject;
	}

	/**
	 * Sets the {@link TxTObject#uniqueId} of another object which this object references.
	 */
	public void setRefObject(Integer id) {
		this.refObject = id;
		Log.d(getClass(),toString()+".setRefObject("+id+")");
	}


	/**
	 * @param splits
	 *            the splits to set
	 */
	public void setSplits(Splits splits) {
		this.splits = splits;
	}

	public Splits getSplits() {
		return splits;
	}

}
