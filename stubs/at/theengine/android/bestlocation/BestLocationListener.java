// Replacement of the outside location library at.theengine.android.bestlocation: the callbacks that Main overrides.
package at.theengine.android.bestlocation;

import android.location.Location;
import android.os.Bundle;

public interface BestLocationListener {

	void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFresh);

	void onLocationUpdateTimeoutExceeded(BestLocationProvider.LocationType type);

	void onStatusChanged(String provider, int status, Bundle extras);

	void onProviderEnabled(String provider);

	void onProviderDisabled(String provider);
}
