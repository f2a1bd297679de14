package de.brilaro.cewe.book.cluster.model;

/**
 * Settings of the book wizard's clustering.
 */
public class WizardData {

	/**
	 * How the photos are ordered before they are clustered.
	 */
	public enum OrderType {
		DATE
	}
}
