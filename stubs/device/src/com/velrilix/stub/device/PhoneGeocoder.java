// Stand-in for the phone's geocoder under Robolectric: reverse geocoding to the nearest place of the
// server stand-in's place list (stubs/server), as address lines "lat, lng", place, country.
package com.velrilix.stub.device;

import android.location.Address;
import android.location.Geocoder;

import com.velrilix.stub.server.StubServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PhoneGeocoder {

    @Implementation
    protected static boolean isPresent() {
        // Always true here; Android answers by whether a geocoding backend is installed.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> result = new ArrayList<>();
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("cities.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|");
                if (line.startsWith("#") || f.length < 4) continue;
                double dLat = Double.parseDouble(f[2]) - latitude, dLng = Double.parseDouble(f[3]) - longitude;
                if (dLat * dLat + dLng * dLng < best) {
                    best = dLat * dLat + dLng * dLng;
                    nearest = f;
                }
            }
        }
        // At most one address comes back whatever maxResults above zero asks for, and its first
        // address line holds coordinates rather than a street.
        if (nearest != null && maxResults > 0) {
            String[] parts = nearest[1].split(", ");
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, String.format(Locale.US, "%.5f, %.5f", latitude, longitude));
            address.setAddressLine(1, parts[0]);
            address.setAddressLine(2, parts[parts.length - 1]);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            result.add(address);
        }
        return result;
    }
}
