// Stand-in for the geocoding service behind Android's Geocoder (none here): the places put in it,
// each an address at its latitude and longitude. As a Robolectric shadow of Geocoder (named in
// robolectric.properties) it answers getFromLocation with the places within about 5 km, nearest
// first.
package fake.location;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Geocoder.class)
public class Gazetteer {
    private static final List<Address> places = new CopyOnWriteArrayList<>();

    public static void put(Address place) {
        places.add(place);
    }

    /** Forgets every place (a test's end). */
    public static void clear() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        for (Address place : places) {
            if (distance(place, latitude, longitude) < 0.05) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return near.subList(0, Math.min(maxResults, near.size()));
    }

    private static double distance(Address place, double latitude, double longitude) {
        return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
    }
}
