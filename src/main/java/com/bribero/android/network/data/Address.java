/*
 * Mutable holder that the geocoder reply parser fills field by field through setters; the class
 * has no getters.
 */
package com.bribero.android.network.data;

/**
 * Address parts read from a geocoder XML reply by ParserHandler.
 */
public class Address {
	/**
	 * The full address text; the other fields hold its separate parts, each null until its setter
	 * is called.
	 */
	private String address;
	private String countryName;
	private String localityName;
	private String dependentLocalityName;
	private String thoroughfareName;

	public Address() {
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setLocalityName(String localityName) {
		this.localityName = localityName;
	}

	public void setDependentLocalityName(String dependentLocalityName) {
		this.dependentLocalityName = dependentLocalityName;
	}

	public void setThoroughfareName(String thoroughfareName) {
		this.thoroughfareName = thoroughfareName;
	}
}
