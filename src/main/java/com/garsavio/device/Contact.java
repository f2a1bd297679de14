package com.garsavio.device;

/**
 * 
 * Representation of contact information as it is stored on an Android device.
 *
 */
public class Contact {

	/**
	 * These defaults remain whenever the provider supplies no value for a field.
	 */
	public String contactId = "(Unknown)";
	public String displayName = "(Unknown)";
	public String mobilePhone = "";
	public String workPhone = "";
	public String homePhone = "";
	public String email = "";

	/**
	 * The description leaves out the work and home phones.
	 */
	public String describe() {
		StringBuilder builder = new StringBuilder();
		builder.append(contactId);
		builder.append(" ");
		builder.append(displayName);
		builder.append(" ");
		builder.append(mobilePhone);
		builder.append(" ");
		builder.append(email);
		return builder.toString();
	}
}
