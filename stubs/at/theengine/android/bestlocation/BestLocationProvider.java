// Replacement of the outside location library at.theengine.android.bestlocation: hands the fixes of
// Android's LocationManager (GPS and network providers) on to a BestLocationListener.
package at.theengine.android.bestlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BestLocationProvider {

	public enum LocationType {
		GPS, CELL
	}

	private final LocationManager mLocationManager;
	private final boolean mUseGps, mUseCell;
	private final long mMinTime;
	private final float mMinDistance;
	private final List<LocationListener> mListeners = new ArrayList<LocationListener>();

	// updateTimeout and minAccuracy are taken as callers pass them; this replacement does not act on them
	public BestLocationProvider(Context context, boolean useGps, boolean useCell, long updateTimeout,
			long minTime, float minDistance, int minAccuracy) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mUseGps = useGps;
		mUseCell = useCell;
		mMinTime = minTime;
		mMinDistance = minDistance;
	}

	public void startLocationUpdatesWithListener(BestLocationListener listener) {
		if (mUseGps) {
			start(LocationManager.GPS_PROVIDER, LocationType.GPS, listener);
		}
		if (mUseCell) {
			start(LocationManager.NETWORK_PROVIDER, LocationType.CELL, listener);
		}
	}

	public void stopLocationUpdates() {
		for (LocationListener l : mListeners) {
			mLocationManager.removeUpdates(l);
		}
		mListeners.clear();
	}

	private void start(String provider, final LocationType type, final BestLocationListener listener) {
		if (!mLocationManager.getAllProviders().contains(provider)) {
			return;
		}
		Location last = mLocationManager.getLastKnownLocation(provider);
		if (last != null) {
			listener.onLocationUpdate(last, type, false);
		}
		LocationListener l = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationUpdate(location, type, true);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		mListeners.add(l);
		mLocationManager.requestLocationUpdates(provider, mMinTime, mMinDistance, l);
	}
}
