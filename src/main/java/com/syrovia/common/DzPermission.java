package com.syrovia.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.syrovia.view.DzResource;

public abstract class DzPermission {

    /**
     * 检查当前是否已经获得某个权限
     *
     * @param permission 权限名称。
     * @param permName   权限说明名称。
     * @return 返回true表示已经获得该权限；否则返回false，程序也不需要关闭，他可能会在以后获得权限。
     */
    public static boolean checkPermission(Activity activity, String permission, String permName) {
        // Before API 23 permissions are granted at install time, so there is nothing to request
        // and only the grant is checked.
        if (Build.VERSION.SDK_INT < 23) {
            // 如果是23版本以前，那么只要有这个声明就好。

            int ret = activity.checkCallingOrSelfPermission(permission);
            if (ret == PackageManager.PERMISSION_GRANTED)
                return true;

            DzToast.makeToast(DzResource.getString(R.string.DzCommon_shouldShowRequestPermissionRationale, permName));
            return false;
        }

        // 先检查是否已有这个权限。
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;

        // After an earlier denial only the rationale toast is shown and no new request is made.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            DzToast.makeToast(DzResource.getString(R.string.DzCommon_shouldShowRequestPermissionRationale, permName));
        } else {
            // The request code is the permission's hashCode with the sign bit cleared, so the
            // result callback must match it that way. The answer arrives later, so false is
            // returned even if the user then grants.
            activity.requestPermissions(new String[]{permission}, permission.hashCode() & 0x7FFFFFFF);
            DzToast.makeToast(DzResource.getString(R.string.DzCommon_requestPermissions, permName));
        }

        return false;
    }

    /**
     * 检查当前是否已经获得某个权限
     *
     * @param permission 权限名称。
     * @param permNameID 权限说明名称数字ID。
     * @return 返回true表示已经获得该权限；否则返回false，程序也不需要关闭，他可能会在以后获得权限。
     */
    public static boolean checkPermission(Activity activity, String permission, int permNameID) {
        return checkPermission(activity, permission, DzResource.getString(permNameID));
    }

}
