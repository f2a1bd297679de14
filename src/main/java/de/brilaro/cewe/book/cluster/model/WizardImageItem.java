package de.brilaro.cewe.book.cluster.model;

/**
 * One photo offered to the book wizard: its name (an Id in string form) and its capture time.
 */
public class WizardImageItem {

	private String imageName;
	private long timestamp;

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return imageName + "@" + timestamp;
	}
}
