/*
 * Holds one map marker: its location, the data object it was built from, and its icon URL and
 * pixel size. GeoLocation holds one of three kinds of place, which are a street address, a named
 * place, or a latitude/longitude pair. Each of its constructors fills only that kind's fields and
 * sets the matching type. getAddress turns the location into the single string sent to the client,
 * and the type decides which fields it reads. The createLocation factories wrap the three
 * constructors.
 */
package com.raldaro.wcf.components.bingmap;

import com.raldaro.wcf.data.wcfdo.DataObject;

import org.apache.commons.lang.StringUtils;

public class BingMapMarker {

    private GeoLocation geoLocation;
    private DataObject source;
    private String url;
    private int width;
    private int height;

    /**
     * Sets how getAddress builds its string; coordinate is also the case AjaxBingMap marks as a
     * point.
     */
    protected enum GeolocationType {
        address,
        coordinate,
        named
    }

    /**
     * Leaves source and url null and the size at 0 by 0.
     */
    @SuppressWarnings("unused") public BingMapMarker(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public BingMapMarker(GeoLocation geoLocation, DataObject source, String url, int width, int height) {
        this.geoLocation = geoLocation;
        this.source = source;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    protected DataObject getSource() {
        return source;
    }

    protected String getUrl() {
        return url;
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    protected GeoLocation getLocation() {
        return geoLocation;
    }

    protected static GeoLocation createLocation(String name) {
        return new GeoLocation(name);
    }

    protected static GeoLocation createLocation(double number,
                                                String street,
                                                String city,
                                                String state,
                                                String country) {
        return new GeoLocation(number, street, city, state, country);
    }

    protected static GeoLocation createLocation(double latitude,
                                                double longitude) {
        return new GeoLocation(latitude, longitude);
    }

    /**
     * Only the fields for the constructor's location type are set; the rest keep their defaults,
     * which are 0 for numbers and null for strings. The setters can change fields or the type
     * afterwards, and getAddress always follows the current type.
     */
    protected static class GeoLocation {
        private GeolocationType locationType;

        private double number;
        private String street;
        private String city;
        private String state;
        private String country;

        private double latitude;
        private double longitude;

        private String name;

        protected GeoLocation(String name) {
            this.name = name;
            this.locationType = GeolocationType.named;
        }

        protected GeoLocation(double number,
                              String street,
                              String city,
                              String state,
                              String country) {
            this.number = number;
            this.street = street;
            this.city = city;
            this.state = state;
            this.country = country;
            this.locationType = GeolocationType.address;
        }

        protected GeoLocation(double latitude,
                              double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.locationType = GeolocationType.coordinate;
        }

        protected GeolocationType getLocationType() {
            return locationType;
        }

        protected void setLocationType(GeolocationType locationType) {
            this.locationType = locationType;
        }

        protected double getNumber() {
            return number;
        }

        protected void setNumber(double number) {
            this.number = number;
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

        protected String getName() {
            return name;
        }

        protected void setName(String name) {
            this.name = name;
        }

        // Builds the location string handed to Bing Maps for this location type
        protected String getAddress() {
            // Coordinates are joined with a comma. For latitude 47.6 and longitude -122.3 the
            // result is "47.6,-122.3".
            switch (locationType) {
                case coordinate:
                    return new StringBuilder().append(latitude).append(",").append(longitude).toString();

                case address:
                    String address = "";
                    // Because number is a double, a house number of 12 is appended as "12.0". A
                    // number of 0 or less is left out entirely.
                    if (number > 0) {
                        address += number;
                    }

                    if (street != null) {
                        // A comma goes in only after something has already been written, so
                        // missing parts leave no leading or doubled commas. For example, number 0,
                        // street null, city "Oslo" and country "Norway" gives "Oslo,Norway".
                        if (!StringUtils.isEmpty(address)) {
                            address += ",";
                        }
                        address += street;
                    }

                    if (city != null) {
                        if (!StringUtils.isEmpty(address)) {
                            address += ",";
                        }
                        address += city;
                    }

                    if (state != null) {
                        if (!StringUtils.isEmpty(address)) {
                            address += ",";
                        }
                        address += state;
                    }

                    if (country != null) {
                        if (!StringUtils.isEmpty(address)) {
                            address += ",";
                        }
                        address += country;
                    }
                    return address;

                case named:
                    // May be null if the name was null when the location was built.
                    return name;

                // Reached only if the type is null.
                default:
                    return "";
            }
        }
    }

}
