package com.elnono.spatial.geo.capabilities;

/**
 * Fields start as empty strings and an empty Address, so getters return null only after a setter
 * was given null.
 */
public class ContactInformation implements java.io.Serializable {
	private String personName = "";
	
	private String organization = "";
	
	private Address address = new Address();

	/**
	 * @return the address
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * @return the organization
	 */
	public String getOrganization() {
		return organization;
	}

	/**
	 * @return the personName
	 */
	public String getPersonName() {
		return personName;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(Address address) {
		// Keeps the passed object itself, not a copy, so the caller's later changes show here.
		this.address = address;
	}

	/**
	 * @param organization the organization to set
	 */
	public void setOrganization(String organization) {
		this.organization = organization;
	}

	/**
	 * @param personName the personName to set
	 */
	public void setPersonName(String personName) {
		this.personName = personName;
	}
	
	
}
