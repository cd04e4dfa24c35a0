package com.bellemex.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

public class LocationManager {

	public static final String TAG = "LocationManager";
	
	/**
	 * One hour in milliseconds; the distance below is 1000 metres.
	 */
	private static final long LOCATION_MIN_UPDATE_TIME = 3600000L;

	private static final long LOCATION_MIN_UPDATE_DISTANCE = 1000L;

	private static LocationManager instance;
	
	private android.location.LocationManager locationManager;
	
	private double latitude;

	private double longitude;
	
	private float accuracy;

	public static LocationManager get() {
		if (instance == null) {
			instance = new LocationManager();
		}
		return instance;
	}

	private LocationManager() {
	}
	
	public void requestLocationUpdate(Context context) {
		// The calling thread gets a Looper; Looper.prepare throws if one already exists, hence the
		// check. Location updates are delivered on the main looper below.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		// Get an instance of the system LocationManager
		locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {

			Location location = null;

			// Permissions ok?
			boolean hasFineLocation = context.getPackageManager().checkPermission(
					Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
			boolean hasCoarseLocation = context.getPackageManager().checkPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

			// First, get last known location from GPS
			if (hasFineLocation) {
				// GPS is tried only with fine permission; any exception is treated as no fix.
				try {
					location = locationManager
							.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
				} catch (Exception e) {
					location = null;
				}
			}

			// Then, if no results, get last known location from network
			if (location == null && hasCoarseLocation) {
				try {
					location = locationManager
							.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
				} catch (Exception e) {
					location = null;
				}
			}

			// If there were no results from network:
			if (location == null && hasCoarseLocation) {
				// Is provider even enabled?
				if (locationManager
						.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
					// Request updates from network
					// Delivered on the main looper: the worker thread's looper never runs.
					locationManager.requestLocationUpdates(
							android.location.LocationManager.NETWORK_PROVIDER,
							LOCATION_MIN_UPDATE_TIME, LOCATION_MIN_UPDATE_DISTANCE,
							locationListener, Looper.getMainLooper());
				}
			} else {
				// Also reached with a null location when coarse permission is missing; the
				// listener ignores null.
				locationListener.onLocationChanged(location);
			}
		}
	}
	
	// Define a listener that responds to location updates
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Called when a new location is found.
			if (location != null) {
				setCoordinates(location.getLatitude(), location.getLongitude(), location.getAccuracy());
				// Unregisters after the first fix, so each request yields at most one update.
				locationManager.removeUpdates(locationListener);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	
	private void setCoordinates(double latitude, double longitude, float accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	/**
	 * Formatted as "latitude,longitude,accuracy", e.g. "0.0,0.0,0.0" before any fix.
	 */
	public String getCoordinates() {
		return Double.toString(latitude) +  "," + Double.toString(longitude) + "," + Float.toString(accuracy);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
