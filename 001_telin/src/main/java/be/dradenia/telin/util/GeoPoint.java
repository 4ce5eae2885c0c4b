package be.dradenia.telin.util;

/**
 * A point on the earth, given by its latitude and longitude in degrees. Either one is null
 * while it is unknown.
 */
public class GeoPoint {

    private Double latitude;
    private Double longitude;

    public GeoPoint() {
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }
}
