package com.prirovel.mobile.verification;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;

/**
 * Contains information about the permissions used by different features of the
 * SDK.
 *
 */
public class PermissionsUtil {

    private static final String[] AUTO_SMS_PERMISSIONS = {
            android.Manifest.permission.RECEIVE_SMS };

    private static final String[] AUTO_VOICE_PERMISSIONS = {
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_PHONE_STATE };

    private static final String[] REQUIRED_PERMISSIONS = {
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.RECEIVE_SMS };

    /**
     * Returns the permissions from the given list that are not granted, in the same order; an
     * empty array means all are granted.
     */
    private static String[] checkPermissionsWithContext(final Context context, final String[] permissions) {
        final String[] ret;

        ArrayList<String> missingPermissions = new ArrayList<String>();
        for (String requiredPermission : permissions) {
            if (!isPermissionGranted(context, requiredPermission)) {
                missingPermissions.add(requiredPermission);
            }
        }

        ret = missingPermissions.toArray(new String[missingPermissions.size()]);

        return ret;
    }

    /**
     * Returns a list of the missing auto SMS permissions.
     */
    public static String[] getMissingAutoSmsPermissions(final Context context) {
        return checkPermissionsWithContext(context, AUTO_SMS_PERMISSIONS);
    }

    /**
     * Returns whether the application has the permissions required for auto SMS
     * support.
     */
    public static boolean hasAutoSmsPermissions(final Context context) {
        return getMissingAutoSmsPermissions(context).length == 0;
    }

    /**
     * Returns a list of the missing auto voice permissions.
     */
    public static String[] getMissingAutoVoicePermissions(final Context context) {
        return checkPermissionsWithContext(context, AUTO_VOICE_PERMISSIONS);
    }

    /**
     * Returns whether the application has the permissions required for auto
     * voice support.
     */
    public static boolean hasAutoVoicePermissions(final Context context) {
        // Auto voice also needs overlay drawing rights, because the SST flow shows a system
        // overlay while the call rings.
        return getMissingAutoVoicePermissions(context).length == 0
                && canDrawOverlays(context);
    }

    /**
     * Returns the list of all permissions required for the application
     * to use features of the SDK.
     */
    public static String[] getRequiredPermissions() {
        // A copy is returned so callers cannot change the shared array.
        return REQUIRED_PERMISSIONS.clone();
    }

    /**
     * Returns a list of the missing required permissions. The results will be
     * cumulative of all features.
     *
     * @param context
     *            A non-null Android Context using this feature
     */
    public static String[] getMissingPermissions(final Context context) {
        return checkPermissionsWithContext(context, REQUIRED_PERMISSIONS);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(final Context context) {

        // From Android M, overlay rights are a user-granted setting rather than a manifest
        // permission, so Settings.canDrawOverlays is used; older versions check
        // SYSTEM_ALERT_WINDOW directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else {
            return isPermissionGranted(context, "android.permission.SYSTEM_ALERT_WINDOW");
        }
    }

    /**
     * Returns whether the application has permissions for external debug logs.
     */
    public static boolean hasDebugLoggingPermissions(final Context context) {
        return isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns whether the application has permissions to read the phone state.
     */
    static boolean hasReadPhoneStatePermission(final Context context) {
        return isPermissionGranted(context, android.Manifest.permission.READ_PHONE_STATE);
    }

    private static boolean isPermissionGranted(final Context context, final String permission) {
        // Zero is PermissionChecker.PERMISSION_GRANTED; both denied results are negative, so any
        // nonzero value counts as missing.
        return PermissionChecker.checkSelfPermission(context, permission) == 0;
    }
}
