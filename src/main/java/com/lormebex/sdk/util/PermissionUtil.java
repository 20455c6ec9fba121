/*
 * Runtime-permission helpers around ActivityCompat and ContextCompat that share request code 7788.
 * requestPermissions sends the request, and getDeniedPermissionsFromResult recognizes the answer
 * by that code and lists what was refused. getDeniedPermissions checks the current state, and
 * openAppSettings opens the app's settings screen so permissions can be granted by hand.
 */
package com.lormebex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * 获取未授权的权限
     *
     * @param context 上下文
     * @param permissions 要获取的权限
     * @return 未授权的权限[可能为空]
     */
    public static String[] getDeniedPermissions(Context context, String... permissions) {
        // Below API 23 (M) this returns null rather than an array, so callers must handle both
        // null and empty. On 23 and above, an empty array means every given permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedList = new ArrayList<>();
            for (String p : permissions) {
                int permissionCheck = ContextCompat.checkSelfPermission(context, p);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(p);
                }
            }
            return deniedList.toArray(new String[0]);
        }
        return null;
    }

    /**
     * When any of the permissions is denied, the whole permissions array is requested once with
     * code 7788.
     */
    public static void requestPermissions(Activity context, String... permissions) {

        int length = permissions.length;
        for (int i = 0; i < length; i++) {
            String permission = permissions[i];
            // Checks each permission on its own. The first denied one triggers a single request
            // for the full array, granted ones included, and the loop stops. When none are denied,
            // or below API 23 where the check returns null, nothing is requested.
            String[] permissionsDenied = getDeniedPermissions(context, permission);
            if (permissionsDenied != null && permissionsDenied.length > 0) {
                ActivityCompat.requestPermissions(context, permissions, 7788);
                break;
            }
        }
    }

    public static boolean shouldShowRationale(Activity context, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
    }

    public static String[] getDeniedPermissionsFromResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Returns null for any other request code or an empty result array. permissions and
        // grantResults are read as parallel arrays, so the name at index i belongs to result i.
        if (requestCode == 7788 && grantResults.length > 0) {
            List<String> noGrant = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    noGrant.add(permissions[i]);
                }
            }
            return noGrant.toArray(new String[0]);
        }
        return null;
    }

    public static void openAppSettings(Activity activity, String packageName) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // GINGERBREAD is level 9 and FROYO level 8, so the two branches cover every level. Newer
        // systems open the app details screen through a "package:" URI; older ones open the
        // settings app's installed-app details activity with the package name as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", packageName, null);
            localIntent.setData(uri);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", packageName);
        }
        activity.startActivity(localIntent);
    }
}
