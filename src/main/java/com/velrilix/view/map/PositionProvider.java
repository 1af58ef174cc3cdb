package com.velrilix.view.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Gives the device's position once: the newest last known fix of the enabled providers, else one
 * new fix of an enabled provider. whenNotGetPosition is called when no provider is enabled, or
 * when the provider asked for a fix is turned off before giving one.
 */
public class PositionProvider {

	public interface IGetPosition {
		void whenGetPosition(Location location);

		void whenNotGetPosition();
	}

	private final Context mContext;

	public PositionProvider(Context context) {
		this.mContext = context;
	}

	public void getLocation(final IGetPosition listener) {
		final LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);

		Location best = null;
		String updateProvider = null;
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
			// The passive provider never finds a fix by itself, so it is not asked for one.
			if (updateProvider == null && !LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				updateProvider = provider;
			}
		}

		if (best != null) {
			listener.whenGetPosition(best);
		} else if (updateProvider == null) {
			listener.whenNotGetPosition();
		} else {
			locationManager.requestSingleUpdate(updateProvider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.whenGetPosition(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
					locationManager.removeUpdates(this);
					listener.whenNotGetPosition();
				}
			}, Looper.getMainLooper());
		}
	}
}
