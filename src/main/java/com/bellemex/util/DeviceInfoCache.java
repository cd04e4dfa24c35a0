/*
 * Collects device, locale, carrier, screen and network details into one lazily created,
 * process-wide instance. Build values, the phone device id and the OpenUDID are read once at
 * construction. refresh re-reads the locale, operator, country code, screen size and connection
 * type from the context it is given. Getters return the cached strings, which are empty rather
 * than null when a value is unavailable; uuid can still be null, and the OpenUDID is handed out
 * only as an MD5 hex digest. Airplane-mode and connectivity checks bypass the cache and read
 * system state on every call.
 */
package com.bellemex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DeviceInfoCache {
    private static final String TAG = "DeviceInfoCache";
    public static final String PREFS_NAME = "openudid_prefs";
    public static final String PREF_KEY = "openudid";

    private static DeviceInfoCache instance;

    private String deviceManufacturer;
    private String deviceModel;
    private String deviceOSPlatform;
    private String deviceVersion;
    private String uuid;
    private String openUdid;
    private String deviceLocale;
    private String operator;
    private String countryCode;
    private String screenWidth;
    private String screenHeight;
    private String connectionType;

    public static DeviceInfoCache get(Context context) {
        // Only the first caller's context is used to build the instance; contexts passed to later
        // calls are ignored here.
        if (instance == null) {
            instance = new DeviceInfoCache(context);
        }
        return instance;
    }

    private DeviceInfoCache(Context context) {
        // Looper.prepare throws if the thread already has a looper, so it is called only on
        // threads that lack one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        this.deviceManufacturer = resolveDeviceManufacturer();
        this.deviceModel = resolveDeviceModel();
        this.deviceOSPlatform = resolveDeviceOSPlatform();
        this.deviceVersion = resolveDeviceVersion();
        this.uuid = resolveUuid(context);
        // The OpenUDID helper is given the context first and then asked for the id.
        this.openUdid = resolveOpenUdid(context);
        this.deviceLocale = resolveDeviceLocale();
        this.operator = resolveOperator(context);
        this.countryCode = resolveCountryCode(context);
        this.screenWidth = resolveScreenWidth(context);
        this.screenHeight = resolveScreenHeight(context);
        this.connectionType = resolveConnectionType(context);
    }

    public void refresh(Context context) {
        this.deviceLocale = resolveDeviceLocale();
        this.operator = resolveOperator(context);
        this.countryCode = resolveCountryCode(context);
        this.screenWidth = resolveScreenWidth(context);
        this.screenHeight = resolveScreenHeight(context);
        this.connectionType = resolveConnectionType(context);
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOSPlatform() {
        return deviceOSPlatform;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public String getOpenUdid() {
        // The stored value is hashed on every call rather than once.
        return md5(openUdid);
    }

    public String getDeviceLocale() {
        return deviceLocale;
    }

    public String getOperator() {
        return operator;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getScreenWidth() {
        return screenWidth;
    }

    public String getScreenHeight() {
        return screenHeight;
    }

    public String getConnectionType() {
        return connectionType;
    }

    private static String resolveDeviceManufacturer() {
        String deviceManufacturer = Build.MANUFACTURER;
        if (deviceManufacturer == null) {
            deviceManufacturer = "";
        }
        return deviceManufacturer;
    }

    private static String resolveDeviceModel() {
        String deviceModel = Build.MODEL;
        if (deviceModel == null) {
            deviceModel = "";
        }
        return deviceModel;
    }

    private static String resolveDeviceOSPlatform() {
        return "Android";
    }

    private static String resolveDeviceVersion() {
        String deviceVersion = Build.VERSION.RELEASE;
        if (deviceVersion == null) {
            deviceVersion = "";
        }
        return deviceVersion;
    }


    private static String resolveUuid(Context context) {

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            // Null device ids and ids beginning with "000" both leave the uuid null.
            if (deviceId != null && !deviceId.substring(0, 3).equals("000")) {
                return deviceId;
            }
        } catch (SecurityException e) {
            // app is missing the READ_PHONE_STATE permission
        }

        return null;
    }

    private static String resolveOpenUdid(Context context) {
        OpenUDID.syncContext(context);
        return OpenUDID.getOpenUDIDInContext();
    }

    private static String resolveDeviceLocale() {
        Locale locale = Locale.getDefault();
        String deviceLocale;
        if (locale != null) {
            // Example: a default locale of en_US gives "en-us"; a locale with no country gives
            // "en-".
            deviceLocale = (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase();
        } else {
            deviceLocale = "";
        }
        return deviceLocale;
    }

    private static String resolveOperator(Context context) {
        String operator = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String simOperator = telephonyManager.getSimOperator();
            // The operator string starts with a three-digit country code, so for "310260" the
            // operator becomes "260". It needs more than three characters, so "310" falls through
            // to the network operator.
            if (simOperator != null && simOperator.length() > 3) {
                operator = simOperator.substring(3);
            } else {
                String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null && networkOperator.length() > 3) {
                    operator = networkOperator.substring(3);
                }
            }
        }
        if (operator == null) {
            operator = "";
        }
        return operator;
    }

    private static String resolveCountryCode(Context context) {
        String countryCode = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String simOperator = telephonyManager.getSimOperator();
            // A string of exactly three characters is enough here, so a SIM operator "310" yields
            // country "310" even though the operator comes from the network.
            if (simOperator != null && simOperator.length() >= 3) {
                countryCode = simOperator.substring(0, 3);
            } else {
                String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null && networkOperator.length() >= 3) {
                    countryCode = networkOperator.substring(0, 3);
                }
            }
        }
        if (countryCode == null) {
            countryCode = "";
        }
        return countryCode;
    }

    private static String resolveScreenWidth(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
    }    
    
    private static String resolveScreenHeight(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().heightPixels);
    }    
    
    private static String resolveConnectionType(Context context) {
        String connectionType = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo wwan = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Wi-Fi wins when both are connected; "wwan" is reported only when Wi-Fi is not
            // connected.
            if (wifi != null && wifi.isConnected()) {
                connectionType = "wifi";
            } else if (wwan != null && wwan.isConnected()) {
                connectionType = "wwan";
            }
        }
        if (connectionType == null) {
            connectionType = "";
        }
        return connectionType;
    }
    
    public boolean isAirplaneModeOn(Context context){
	     boolean isAirplaneModeOn = false;
		ContentResolver contentResolver = context.getContentResolver();
		if(contentResolver != null){
			int airplaneMode = 0;
			try {
				// A missing setting leaves the value at 0, so the result is false.
				airplaneMode = Settings.System.getInt(contentResolver, Settings.System.AIRPLANE_MODE_ON);
			} catch (Settings.SettingNotFoundException e1) {
				
			}

			if(airplaneMode != 0){
				isAirplaneModeOn = true;
			}
		}
	     return isAirplaneModeOn;
	}

    public boolean isConnected(Context context) {
        return this.isMobileNetworkConnected(context) || this.isWifiConnected(context);
    }

    private boolean isWifiConnected(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception, including null network info on a device without Wi-Fi, counts as not
            // connected.
            connected = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        } catch (Exception e) {
            // no wifi
        }

        return connected;
    }

    private boolean isMobileNetworkConnected(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connected = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
        } catch (Exception e) {
            // no mobile network
        }

        return connected;
    }

    private String md5(final String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // The string is encoded with the platform's default charset before hashing.
            digest.update(in.getBytes());
            byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder(bytes.length << 1);
            for (byte element : bytes) {
                // Each byte becomes two lowercase hex digits, high nibble first; for example, 0x3A
                // becomes "3a", giving 32 characters for the 16 digest bytes.
                sb.append(Character.forDigit((element & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(element & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Logg.e(TAG, "Missing MD5 algorithm");
        }
        // This fixed string is returned only when the MD5 algorithm is unavailable.
        return "cafe";
    }
}
