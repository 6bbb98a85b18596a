// A plain stand-in for the phone's geocoding service: Robolectric's Geocoder, set in robolectric.properties.
package stubs.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Names a fix by the nearest of a few places in Korea: province, district and neighbourhood. */
@Implements(Geocoder.class)
public class KoreanGeocoder {
    /**
     * Answers with the nearest of six fixed places, however far away, where Android's Geocoder
     * asks a backend service.
     */
    private static final String[][] PLACES = {
            {"서울특별시", "마포구", "서교동", "37.5551", "126.9227"},
            {"서울특별시", "중구", "태평로1가", "37.5663", "126.9779"},
            {"서울특별시", "강남구", "역삼동", "37.5006", "127.0364"},
            {"경기도", "성남시", "정자동", "37.3670", "127.1086"},
            {"부산광역시", "해운대구", "우동", "35.1631", "129.1636"},
            {"광주광역시", "서구", "치평동", "35.1520", "126.8895"},
    };

    /**
     * Out-of-range coordinates pass here, while Android's Geocoder throws
     * IllegalArgumentException.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] place : PLACES) {
            double dy = Double.parseDouble(place[3]) - latitude;
            double dx = (Double.parseDouble(place[4]) - longitude) * Math.cos(Math.toRadians(latitude));
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = place;
            }
        }
        Address address = new Address(Locale.KOREA);
        address.setCountryName("대한민국");
        address.setAdminArea(nearest[0]);
        address.setLocality(nearest[1]);
        address.setThoroughfare(nearest[2]);
        address.setLatitude(Double.parseDouble(nearest[3]));
        address.setLongitude(Double.parseDouble(nearest[4]));
        List<Address> found = new ArrayList<>();
        if (maxResults > 0) found.add(address);
        return found;
    }
}
