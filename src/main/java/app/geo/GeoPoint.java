/*
 * A latitude/longitude pair with exact value equality that can be passed through a Parcel, for
 * example inside an Intent or Bundle. The Parcel constructor and writeToParcel must read and write
 * the two doubles in the same order.
 */
package app.geo;

import android.os.Parcel;
import android.os.Parcelable;

public final class GeoPoint implements Parcelable {
    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel parcel) {
            return new GeoPoint(parcel);
        }

        @Override
        public GeoPoint[] newArray(int i) {
            return new GeoPoint[i];
        }
    };
    public static final Companion Companion = new Companion();
    private double latitude;
    private double longitude;

    public static final class Companion {
        private Companion() {}
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses primitive !=, so 0.0 and -0.0 count as equal and a NaN coordinate never equals
        // another point unless it is the same object.
        if (!(obj instanceof GeoPoint) || this.longitude != ((GeoPoint) obj).longitude || this.latitude != ((GeoPoint) obj).latitude) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Because -0.0 == 0.0 is true, this replaces -0.0 with 0.0, so points that equals treats
        // as equal also get the same hash.
        double lat = this.latitude == 0.0d ? 0.0d : this.latitude;
        double lon = this.longitude == 0.0d ? 0.0d : this.longitude;
        return (((int) (Double.doubleToLongBits(lat) ^ (Double.doubleToLongBits(lat) >>> 32))) * 31) + ((int) (Double.doubleToLongBits(lon) ^ (Double.doubleToLongBits(lon) >>> 32)));
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Latitude is written before longitude, matching the read order in the private
        // constructor; swapping one side without the other would swap the coordinates.
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private GeoPoint(Parcel parcel) {
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
