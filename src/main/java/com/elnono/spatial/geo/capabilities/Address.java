/*
 * Plain holder for a service's contact details: seven string fields, each with a getter and a
 * setter that store and return the value as is. There is no validation and no state beyond the
 * fields.
 */
package com.elnono.spatial.geo.capabilities;

/**
 * Postal and contact address of a WMS service (ContactAddress, voice telephone and e-mail of the
 * capabilities document). Fields start empty.
 */
public class Address implements java.io.Serializable {
	/**
	 * Every field starts as "" so a reader gets an empty string, not null, for a value never set;
	 * a setter can still store null.
	 */
	private String phone = "";
	private String email = "";
	private String streetAddress = "";
	private String city = "";
	private String stateOrProvince = "";
	private String postCode = "";
	private String country = "";

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStateOrProvince() {
		return stateOrProvince;
	}

	public void setStateOrProvince(String stateOrProvince) {
		this.stateOrProvince = stateOrProvince;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
