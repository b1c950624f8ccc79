/*
 * One shared instance reads device and app identifiers on demand through the application context.
 * The guarded lookups turn failures into an empty string or false rather than an exception. Each
 * value also has a get-prefixed twin that only delegates, and the nested Companion gives a second
 * path to the same instance.
 */
package environment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.seltalia.wisdomclean.MintsApplication;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's and the app's identifiers as the backend's device report sends them.
 */
public class AppEnvironment {

    /** Reached from Java as AppEnvironment.Companion.getInstance(). */
    public static final Companion Companion = new Companion();

    private static final AppEnvironment INSTANCE = new AppEnvironment();

    /**
     * Both this method and Companion.getInstance return the one eagerly created INSTANCE.
     */
    public static AppEnvironment getInstance() {
        return INSTANCE;
    }

    public static final class Companion {
        public AppEnvironment getInstance() {
            return INSTANCE;
        }
    }

    /**
     * The context is fetched anew on each use, so the instance stores none.
     */
    private Context context() {
        return MintsApplication.getContext();
    }

    /** The Wi-Fi interface's hardware address, "AA:BB:CC:DD:EE:FF", or "" when there is none. */
    public String macAddress() {
        try {
            // Any exception while listing or reading the interfaces falls through to the empty
            // result.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 counts; if none exists, the loop ends and "" is
                // returned.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Formatter prints a Byte as its unsigned value, so -1 becomes FF without
                    // masking.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public String getMacAddress() {
        return macAddress();
    }

    /** The Android ID; where the system has none, defValue, or "" when that is null too. */
    @SuppressLint("HardwareIds")
    public String androidId(String defValue) {
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : defValue != null ? defValue : "";
    }

    /** The IMEI, or "" where the system does not give it (no permission, Android 10 and later). */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String imei() {
        try {
            TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getDeviceId();
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    public String getImei() {
        return imei();
    }

    public boolean isHarmonyOs() {
        try {
            // Loads a class that is not part of the Android platform by name through reflection.
            // Where the device lacks that class, the exception lands in the catch and the result
            // is false.
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            // String.valueOf turns a null brand into "null", which fails the case-insensitive
            // compare.
            Object brand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (Throwable e) {
            return false;
        }
    }

    public String model() {
        return Build.MODEL;
    }

    public String getModel() {
        return model();
    }

    public String osVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getOsVersion() {
        return osVersion();
    }

    public String appVersion() {
        return getVersionName();
    }

    public String getAppVersion() {
        return appVersion();
    }

    public String getVersionName() {
        try {
            // Reads the version name from this app's own installed package record; a
            // NameNotFoundException gives "".
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
