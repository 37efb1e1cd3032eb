package com.selvivia.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.selvivia.android.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Answers what differs between devices and Android versions.
 */
public class CompatUtil {

    /**
     * URL-encodes a value for a query or path, in UTF-8.
     */
    public static String encodeString(String value) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch is not expected to
            // run. Form encoding turns spaces into "+", so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Before Lollipop, TLS 1.1 and 1.2 are supported but not enabled by default.
     */
    public static boolean needsTLSFixAttempt() {
        // True on API level 20 and below, false from 21 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * An eighth of the memory this process may use, in bytes, for the bitmap cache.
     */
    public static int inMemoryCacheSize() {
        // Example: a 256 MB limit gives 33554432 bytes (32 MB).
        return (int) (Runtime.getRuntime().maxMemory() / 8);
    }

    /** Countries whose carriers put the phone's own number on the SIM. */
    private static final Set<String> PREFILL_COUNTRIES = new HashSet<>(Arrays.asList("US", "CA"));

    /**
     * A quarter of the memory this process may use, in bytes, for the camera's draft frames.
     */
    public static int cameraMemorySize() {
        // Example: a 256 MB limit gives 67108864 bytes (64 MB).
        return (int) (Runtime.getRuntime().maxMemory() / 4);
    }

    /**
     * How many profile photos to load ahead: more where the process may use more memory.
     */
    public static int getProfilePreloadLimit() {
        // The threshold is 134217728 bytes, so a limit of exactly 128 MB already gets 10, while a
        // 96 MB limit gets 5.
        return Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024 ? 10 : 5;
    }

    /**
     * Emulators have no real motion sensors or focus, so the camera leaves those features off.
     */
    public static boolean logIssue() {
        return Build.FINGERPRINT.startsWith("generic") || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE);
    }

    /**
     * Stabilization runs on the device and needs at least four cores.
     */
    public static boolean supportsStabilization() {
        return Runtime.getRuntime().availableProcessors() >= 4;
    }

    /**
     * Camera focus areas (tap to focus) came with Android 4.0.
     */
    public static boolean shouldUseFocusTouch() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Whether the rear camera's sensor is mounted upside down (its frames need 270 degrees, not
     * 90), as on the Nexus 5X.
     */
    public static boolean reverseRawRearCameraFrames() {
        // False when the rear camera is mounted at 0, 90 or 180. Also false when there is no rear
        // camera, since the lookup then gives -1.
        return cameraOrientation(Camera.CameraInfo.CAMERA_FACING_BACK) == 270;
    }

    /**
     * Whether the front camera's frames come unmirrored like a rear camera's (its sensor is
     * mounted at 90 degrees, not 270).
     */
    public static boolean reverseRawFrontCameraFrames() {
        // Likewise false without a front camera (-1) or at any angle other than 90.
        return cameraOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT) == 90;
    }

    /** The mounting angle of the first camera facing that way, or -1 when there is none. */
    private static int cameraOrientation(int facing) {
        try {
            // One CameraInfo is refilled for each index. Only the first camera with a matching
            // facing counts, so a second rear camera is never looked at.
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    return info.orientation;
                }
            }
        } catch (RuntimeException e) {
            // No camera service: treated as no camera.
        }
        return -1;
    }

    /**
     * Screen recording (MediaProjection) came with Android 5.0.
     */
    public static boolean supportsScreenCapture() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The code can be read from the verification SMS only on a device with a SIM, which gives it
     * a mobile country code.
     */
    public static boolean supportsAutoVerify(Resources resources) {
        // Configuration.mcc is 0 when the country code is undefined.
        return resources.getConfiguration().mcc != 0;
    }

    /**
     * Whether the phone's own number can be read from the SIM in that country (ISO code).
     */
    public static boolean supportsPrefill(String countryCode) {
        // Null gives false. The code is upper-cased before the lookup, so "us" and "US" both
        // match, while "GB" does not.
        return countryCode != null && PREFILL_COUNTRIES.contains(countryCode.toUpperCase());
    }

    /**
     * The phone's own number as the SIM gives it, or null when it is unknown or may not be read.
     */
    public static String getPhoneNumber() {
        try {
            // Goes through the application instance, so no caller context is needed. Without the
            // needed permission the call throws SecurityException, which becomes null below.
            // getLine1Number may itself also return null.
            TelephonyManager telephony = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            return telephony == null ? null : telephony.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isInstagramInstalled(Context context) {
        try {
            // Asks only whether the package manager knows the package, and flags 0 requests no
            // extra details. An unknown package throws NameNotFoundException, which is read as not
            // installed.
            context.getPackageManager().getPackageInfo("com.instagram.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasContactsPermissions(Activity activity) {
        // Checks READ_CONTACTS alone. On API levels below 23 this reports the install-time grant.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the contacts permission; the answer comes to the activity's
     * onRequestPermissionsResult with the request code.
     */
    public static void requestContactPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
    }
}
