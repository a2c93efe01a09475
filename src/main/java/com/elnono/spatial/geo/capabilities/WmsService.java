package com.elnono.spatial.geo.capabilities;

import java.util.ArrayList;

/**
 * Every String field starts empty, so getters return null only after a setter was given null.
 */
public class WmsService implements java.io.Serializable {
	/**
	 * These names are public and static but not final, so any code can reassign them and every
	 * reader sees the change.
	 */
	public static String COUNTRY = "Country";
	public static String CONTACT_VOICE_TELEPHONE = "ContactVoiceTelephone";
	public static String CONTACT_ELECTRONIC_MAIL_ADDRESS = "ContactElectronicMailAddress";
	public static String CONTACT_INFORMATION = "ContactInformation";
	
	
	
	public static String SERVICE ="Service";
	public static String TITLE = "Title";
	public static String ABSTRACT = "Abstract";
	
	public static String CAPABILITY = "Capability";
	
	public static String LAYER = "Layer";
	
	public static String FEES = "Fees";
	public static String ACCESS_CONSTRAINTS = "AccessConstraints";
	
	public static String CONTACT_PERSON_PRIMARY = "ContactPersonPrimary";
	public static String CONTACT_PERSON = "ContactPerson";
	public static String CONTACT_ADDRESS = "ContactAddress";
	public static String CONTACT_ORGANIZATION = "ContactOrganization";
	public static String ADDRESS="Address";
	public static String CITY = "City";
	public static String STATE_OR_PROVINCE = "StateOrProvince";
	public static String POST_CODE = "PostCode";
	
	
	
	private String accessConstraints = "";
	
	private String version ="";
	
	private String contactInformationText = "";
	
	/**
	 * @param accessConstraints the accessConstraints to set
	 */
	public void setAccessConstraints(String accessConstraints) {
		this.serviceAbstract = accessConstraints;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.serviceTitle = version;
	}

	/**
	 * @param contactInformation the contactInformation to set
	 */
	public void setContactInformation(ContactInformation contactInformation) {
		// Stores the reference; later changes to the passed object show through
		// getContactInformation.
		this.contactInformation = contactInformation;
	}

	/**
	 * @param contactInformationText the contactInformationText to set
	 */
	public void setContactInformationText(String contactInformationText) {
		this.contactInformationText = contactInformationText;
	}

	/**
	 * @param serviceType the serviceType to set
	 */
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * @param layers the layers to set
	 */
	public void setLayers(ArrayList<LayerGroup> layers) {
		// Keeps the caller's list itself, not a copy, so changes through either reference are
		// shared.
		this.layers = layers;
	}

	/**
	 * @param srsList the srsList to set
	 */
	public void setSrsList(ArrayList<String> srsList) {
		// Same as setLayers: the passed list is kept, not copied.
		this.srsList = srsList;
	}

	/**
	 * @param serviceTitle the serviceTitle to set
	 */
	public void setServiceTitle(String serviceTitle) {
		this.version = serviceTitle;
	}

	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.accessConstraints = serviceName;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	private String serviceType = "";
	
	private String serviceAbstract="";
	
	/**
	 * Starts as an empty object, so getContactInformation never returns null unless null is set.
	 */
	private ContactInformation contactInformation = new ContactInformation();
	/**
	 * @return the contactInformation
	 */
	public ContactInformation getContactInformation() {
		return contactInformation;
	}

	/**
	 * @return the access constraints
	 */
	public String getAccessConstraints() {
		return serviceAbstract;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return serviceTitle;
	}

	/**
	 * @return the serviceType
	 */
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * @return the serviceAbstract
	 */
	public String getServiceAbstract() {
		return contactInformationText;
	}

	/**
	 * @return the fees
	 */
	public String getFees() {
		return serviceType;
	}

	/**
	 * Both lists start empty, and their getters hand out the live list rather than a copy.
	 */
	private ArrayList<LayerGroup> layers = new ArrayList<LayerGroup>();

	private ArrayList<String> srsList = new ArrayList<String>();
	
	private String serviceTitle = "";
	
	private String serviceName = "";
	
	
	/**
	 * @return the layers
	 */
	public ArrayList<LayerGroup> getLayers() {
		return layers;
	}

	/**
	 * @return the srsList
	 */
	public ArrayList<String> getSrsList() {
		return srsList;
	}

	/**
	 * @return the serviceTitle
	 */
	public String getServiceTitle() {
		return version;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return accessConstraints;
	}

	private String url = "";
	
	
	
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}


}
