/*
 * Reads app and permission facts from the Android PackageManager and Context. The uid methods each
 * resolve a uid to its packages and then build a package list, a label list or an icon from them.
 * PermissionInfoProvider checks a fixed set of permissions, and treats every permission as granted
 * below API 23, where there are no runtime grants. All methods are static and keep no state.
 */
package cz.o2.mujsignal.utils.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import cz.o2.mujsignal.utils.LogUtil;

import java.util.ArrayList;

public class AppInfoProvider {

    private AppInfoProvider() {}

    public static String getPackageNameForUid(Context context, int uid) {

        // Returned when the uid has no packages or any lookup throws. If every package name is
        // empty, the result is an empty string instead.
        String result = "<<UNKNOWN>>";

        try {
            PackageManager pm = context.getPackageManager();
            // Several packages can share one uid, so the result joins them with ", ".
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null || packages.length == 0) {
                throw new RuntimeException("Package not found");
            }

            StringBuilder sb = new StringBuilder();

            for (String packagename : packages) {

                if (packagename != null && !packagename.equals("")) {

                    if (sb.length() > 0 ) sb.append(", ");
                    sb.append(packagename);

                }

            }

            result = sb.toString();

        }catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Joins the labels of all packages under the uid with newlines. Packages that can't be found
     * or have empty labels are skipped. Returns "" when the uid has no packages.
     */
    public static String getAppNameForUid(Context context, int uid) {

        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);

        StringBuilder sb = new StringBuilder();

        if (packages == null) return sb.toString();

        for (String packagename : packages) {

            try {
                ApplicationInfo packageInfo = pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
                String name = pm.getApplicationLabel(packageInfo).toString();

                if (name != null && !name.equals("")) {

                    if (sb.length() > 0) {

                        sb.append("\n");

                    }

                    sb.append(name);

                }

            }catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }

        return sb.toString();

    }

    /**
     * Returns the icon of the first package that declares a non-zero icon resource. Later packages
     * are still looked up, but are not used once an icon is found. Returns null if none qualifies.
     */
    public static Drawable getIconForUid(Context context, int uid) {

        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        Drawable icon = null;

        if (packages == null) return icon;

        for (String packagename : packages) {

            try {
                ApplicationInfo packageInfo = pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);

                if (icon == null && packageInfo.icon != 0) {

                    icon = pm.getApplicationIcon(packageInfo);

                }

            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }

        return icon;

    }

    public static class PermissionInfoProvider {

        /**
         * The permissions that hasCriticalPermissions and getMissingCriticalPermissions test, in
         * this order.
         */
        private static String[] criticalPermissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
        };

        /**
         * Below API 23 this is always true. From 23 on, it is true only when
         * getMissingCriticalPermissions returns nothing.
         */
        public static boolean hasCriticalPermissions(Context context) {

            boolean result = true;

            if (Build.VERSION.SDK_INT >= 23) {

                String[] missingPermissions = PermissionInfoProvider.getMissingCriticalPermissions(context);
                if (missingPermissions == null || missingPermissions.length == 0) {
                    result = true;
                } else {
                    result = false;
                }

            }

            return result;

        }
        /**
         * Checks each critical permission in turn, and logs its grant result at warn level before
         * testing it. Below API 23 it returns an empty array, never null.
         */
        public static String[] getMissingCriticalPermissions(Context context) {

            String[] result;

            if (Build.VERSION.SDK_INT < 23) {

                result = new String[]{};

            }else {

                ArrayList<String> missingPermissions = new ArrayList<>();

                for (String criticalPermission : criticalPermissions) {

                    LogUtil.w(criticalPermission + ": " + context.checkSelfPermission(criticalPermission));

                    if (context.checkSelfPermission(criticalPermission) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(criticalPermission);
                    }

                }

                result = missingPermissions.toArray(new String[missingPermissions.size()]);

            }

            return result;

        }

        /**
         * Below API 23 this returns true without any check.
         */
        public static boolean hasPermission(Context context, String permission) {

            boolean result = true;

            if (Build.VERSION.SDK_INT >= 23) {

                int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                }else {
                    result = false;
                }

            }

            return result;

        }

    }

}
