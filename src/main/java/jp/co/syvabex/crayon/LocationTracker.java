/*
 * Asks the platform once for the device position and reports back through the overridable
 * notifyStatus hook, where a subclass can read getLastLocation. The hook runs at once with DENIED
 * when neither location permission is held. It runs at once with GRANTED when neither GPS nor
 * network is enabled, leaving lastLocation unchanged. Otherwise it runs with GRANTED on the main
 * thread after the fix has been stored.
 */
package jp.co.syvabex.crayon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * LocationManagerから現在地を1回取得する。取得後(または許可が無い場合)に {@link #notifyStatus(int)} を呼ぶ。
 */
public class LocationTracker {
    private final Context context;
    /**
     * Written only by the listener on the main looper. It stays null until the first fix and keeps
     * the previous fix across later calls.
     */
    private Location lastLocation;

    public LocationTracker(Context context) {
        this.context = context;
    }

    /**
     * 位置情報の取得状態を通知。サブクラスで処理する
     *
     * @param grantResult 許可状態(PackageManager.PERMISSION_GRANTED / PERMISSION_DENIED)
     */
    protected void notifyStatus(int grantResult) {
    }

    /**
     * 最後に取得した位置情報
     *
     * @return 位置情報。未取得の場合はnull
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * 有効なプロバイダから現在地を取得する
     */
    @SuppressWarnings("deprecation")
    public void requestLocation() {
        // Either fine or coarse permission is enough; DENIED is reported only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            notifyStatus(PackageManager.PERMISSION_DENIED);
            return;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        // GPS is preferred; the network provider is used only when GPS is off.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (provider == null) {
            // GRANTED is reported here although no fix was taken, so a caller must still check
            // getLastLocation for null.
            notifyStatus(PackageManager.PERMISSION_GRANTED);
            return;
        }

        // Passing the main looper makes onLocationChanged run on the main thread, whatever thread
        // called requestLocation.
        manager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastLocation = location;
                notifyStatus(PackageManager.PERMISSION_GRANTED);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
