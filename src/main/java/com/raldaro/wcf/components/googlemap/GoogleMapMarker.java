/*
 * Holds one map marker: a location and an optional icon URL. A GeoLocation is one of three kinds
 * (address, coordinate or named), fixed by which constructor or createLocation overload is used,
 * and only that kind's fields are filled. getAddress turns the location into the single text value
 * the client receives, and getUrl substitutes a default icon when no URL was given.
 */
package com.raldaro.wcf.components.googlemap;

import org.apache.commons.lang.StringUtils;

public class GoogleMapMarker {
	protected static final String DEFAULT_ICON_URL = "http://maps.google.com/intl/en_ALL/mapfiles/marker.png";
	protected static final String DEFAULT_ADDRESS = "Toronto, Canada";
	private GeoLocation geoLocation;
	private String url;

	/**
	 * Kind of a GeoLocation; getAddress picks its output format from this value, and the map
	 * script marks only coordinate as a point.
	 */
	protected enum GeolocationType{
		address,
		coordinate,
		named
	}

	/**
	 * Leaves url null, so getUrl returns the default icon.
	 */
	public GoogleMapMarker(GeoLocation geoLocation){
		this.geoLocation = geoLocation;
	}

	public GoogleMapMarker(GeoLocation geoLocation, String url){
		this.geoLocation = geoLocation;
		this.url = url;
	}

	/**
	 * Never returns null: a missing icon URL falls back to DEFAULT_ICON_URL.
	 */
	protected String getUrl(){
		return url != null ? url : DEFAULT_ICON_URL;
	}

	protected GeoLocation getLocation(){
		return geoLocation;
	}

	protected static GeoLocation createLocation(String name){
		return new GeoLocation(name);
	}

	protected static GeoLocation createLocation(double number, String street, String city, String state, String country){
		return new GeoLocation(number, street, city, state, country);
	}

	protected static GeoLocation createLocation(double latitude, double longitude){
		return new GeoLocation(latitude, longitude);
	}

	protected static class GeoLocation{
		/**
		 * Set by each constructor; fields belonging to other kinds keep their defaults, null for
		 * strings and 0 for numbers.
		 */
		private GeolocationType locationType;

		private double number;
		private String street;
		private String city;
		private String state;
		private String country;

		private double latitude;
		private double longitude;

		private String name;

		protected GeoLocation(String name){
			this.name = name;
			locationType = GeolocationType.named;
		}

		protected GeoLocation(double number, String street, String city, String state, String country) {
			this.number = number;
			this.street = street;
			this.city = city;
			this.state = state;
			this.country = country;
			this.locationType = GeolocationType.address;
		}

		protected GeoLocation(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.locationType = GeolocationType.coordinate;
		}

		protected GeolocationType getLocationType() {
			return locationType;
		}

		/**
		 * Changes only the kind, not the stored fields, so getAddress then reads whatever fields
		 * belong to the new kind, possibly still at their defaults.
		 */
		protected void setLocationType(GeolocationType ltype) {
			this.locationType = ltype;
		}
		
		protected double getNumber() {
			return this.number;
		}
		
		protected void setNumber(double num) {
			this.number = num;
		}

		protected String getStreet() {
			return street;
		}

		protected void setStreet(String street) {
			this.street = street;
		}

		protected String getCity() {
			return city;
		}

		protected void setCity(String city) {
			this.city = city;
		}

		protected String getState() {
			return state;
		}

		protected void setState(String state) {
			this.state = state;
		}

		protected double getLatitude() {
			return latitude;
		}

		protected void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		protected double getLongitude() {
			return longitude;
		}

		protected void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		protected String getCountry() {
			return country;
		}

		protected void setCountry(String country) {
			this.country = country;
		}

		protected String getName(){
			return this.name;
		}

		protected void setName(String name){
			this.name = name;
		}

		/**
		 * Text sent to the client to place the marker. For an address it is the non-null parts in
		 * the order number and street, city, state, country, separated by ", "; the number is
		 * only used with a street and when non-zero. If those give an empty string, DEFAULT_ADDRESS
		 * is used instead. A named location returns its name as stored, which may be null.
		 */
		protected String getAddress(){
			switch (this.locationType){
				case address:
					String address = "";
					if (street != null) {
						// Zero counts as no number. A whole number prints without a fraction: 12.0
						// with street "Main St" gives "12 Main St", while 12.5 gives "12.5 Main
						// St".
						if (number != 0)
							address += (number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number)) + " ";
						address += street;
					}
					if (city != null)
						address += (address.length() > 0 ? ", " : "") + city;
					if (state != null)
						address += (address.length() > 0 ? ", " : "") + state;
					if (country != null)
						address += (address.length() > 0 ? ", " : "") + country;
					// For example, with only city "Paris" and country "France" set the result is
					// "Paris, France"; with street, city, state and country all null it is
					// DEFAULT_ADDRESS.
					return StringUtils.isEmpty(address) ? DEFAULT_ADDRESS : address;
					
				case coordinate:
					// Uses Java's default double formatting with no space, e.g. 43.65 and -79.38
					// give "43.65,-79.38".
					return latitude + "," + longitude;
				case named:
					return name;
				default:
					return DEFAULT_ADDRESS;
			}
		}
	}

}
