/*
 * Forwards Android location callbacks to the ActivityController: fixes as coordinates and provider
 * enable or disable as a GPS status flag; status changes are ignored.
 */
package lordetro.rpbluetoothcontrol;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class GPSListener implements LocationListener {
    private ActivityController mController;

    public GPSListener(ActivityController controller){
        mController = controller;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Only latitude and longitude reach the controller; other fix data is not passed on.
        mController.updateGPS(loc.getLatitude(), loc.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        mController.setStatusGPS(false);
    }

    @Override
    public void onProviderEnabled(String provider) {
        mController.setStatusGPS(true);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
