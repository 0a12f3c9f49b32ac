/*
 * Static checks that report whether the device can do Bluetooth Low Energy work: the hardware
 * feature, the Bluetooth scan and connect runtime permissions, whether the adapter is on, the
 * fine-location permission and the system location service. Version gates decide which checks
 * apply, so the Android 12 Bluetooth permissions count as granted on older releases. The "denied
 * forever" helpers combine a permission check with shouldShowRequestPermissionRationale. They only
 * mean something after the permission has been requested at least once, because the rationale flag
 * is also false before the first request. checkState folds the five checks into one ordered code.
 */
package com.bridalin.aecg.sampler.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

public class PermisionUtils {

    public final static int REQUEST_EXTERNAL_STORAGE = 1;

    //请求的权限
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private static final boolean useAppDir = true;

    //版本是否大于Android6.0
    public static boolean isMarshmallowOrAbove() {
        // API level 23, the first release with runtime permissions; isLocationEnabled uses it as
        // its gate.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    //版本是否大于Android12.0
    private static boolean isSOrAbove() {
        // API level 31, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT became runtime permissions;
        // below it the Bluetooth permission checks return true without asking the system.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    //蓝牙是否可用
    public static boolean isBluetoothAvailable(Context context) {
        // Checks for the BLE feature rather than classic Bluetooth, so a device with only classic
        // Bluetooth reports false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    //蓝牙是否打开
    public static boolean isBleEnabled(Context context) {
        // A device without a Bluetooth adapter yields a null adapter here, which is reported as
        // disabled instead of being dereferenced.
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    //定位服务是否打开
    public static boolean isLocationEnabled(Context context) {
        // Below API 23 the location service is reported as on without querying LocationManager.
        if (!isMarshmallowOrAbove()) {
            return true;
        } else {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return LocationManagerCompat.isLocationEnabled(locationManager);
        }
    }

    /**
     * 位置使用权限是否要求
     *
     * @return
     */
    public static boolean isLocationPermissionRequired() {
        // Returns true on every release, so isLocationPermissionGranted always performs the
        // fine-location check.
        return true;
    }

    //定位权限是否打开
    public static boolean isLocationPermissionGranted(Context context) {
        if (isLocationPermissionRequired()) {
            // Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone counts as
            // not granted.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * 蓝牙扫描权限是否已授予
     *
     * @param context
     * @return
     */
    public static boolean isBluetoothScanPermissionGranted(Context context) {
        if (isSOrAbove()) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * 蓝牙连接权限是否已授予
     *
     * @param context
     * @return
     */
    public static boolean isBluetoothConnectPermissionGranted(Context context) {
        if (isSOrAbove()) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * 蓝牙扫描和连接权限是否已被授予
     *
     * @param context
     * @return
     */
    public static boolean areNecessaryBluetoothPermissionsGranted(Context context) {
        // Both must hold; on releases below API 31 each side returns true, so the result is true.
        return isBluetoothScanPermissionGranted(context) && isBluetoothConnectPermissionGranted(context);
    }

    /**
     * 检查蓝牙权限是否被永久拒绝
     *
     * @param activity
     * @return
     */
    public static boolean isBluetoothPermissionDeniedForever(Activity activity) {
        // Below API 31 these permissions are granted at install time, so nothing can be denied
        // forever; once both are granted nothing is denied either.
        if (!isSOrAbove()) {
            return false;
        } else if (isBluetoothScanPermissionGranted(activity) && isBluetoothConnectPermissionGranted(activity)) {
            return false;
        } else {
            //如果以下语句都返回false
            //用户过去曾拒绝过此权限，而不是选择
            //“不再询问有关权限请求的权限”。
            //或者，用户不需要被询问
            return !activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
                    && !activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }

    /**
     * 检查蓝牙连接权限是否被永久拒绝
     *
     * @param activity
     * @return
     */
    public static boolean isBluetoothConnectPermissionDeniedForever(Activity activity) {
        if (!isSOrAbove()) {
            return false;
        } else if (isBluetoothConnectPermissionGranted(activity)) {
            return false;
        } else {
            //如果以下语句都返回false
            //用户过去曾拒绝过此权限，而不是选择
            //“不再询问有关权限请求的权限”。
            //或者，用户不需要被询问
            return !activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }

    /**
     * 检查蓝牙扫描权限是否被永久拒绝
     *
     * @param activity
     * @return
     */
    public static boolean isBluetoothScanPermissionDeniedForever(Activity activity) {
        if (!isSOrAbove()) {
            return false;
        } else if (isBluetoothScanPermissionGranted(activity)) {
            return false;
        } else {
            //如果以下语句都返回false
            //用户过去曾拒绝过此权限，而不是选择
            //“不再询问有关权限请求的权限”。
            //或者，用户不需要被询问
            return !activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN);
        }
    }

    /**
     * 检查位置权限是否被永久拒绝
     *
     * @param activity
     * @return
     */
    public static boolean isLocationPermissionDeniedForever(Activity activity) {
        // Unlike the Bluetooth variants this has no version gate, because the location permission
        // check runs on every release.
        if (isLocationPermissionGranted(activity)) {
            return false;
        } else {
            //如果以下语句都返回false
            //用户过去曾拒绝过此权限，而不是选择
            //“不再询问有关权限请求的权限”。
            //或者，用户不需要被询问
            return !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    //检查状态
    public static int checkState(Context context) {
        // Checks run in a fixed order and the first failure decides the code: 1 no BLE feature, 2
        // scan or connect permission missing, 3 adapter off, 4 fine location not granted, 5
        // location service off, 0 all pass. For example, with both the adapter and the location
        // service off the result is 3, not 5. BaseBluetoothActivity compares this code before and
        // after a prompt to see whether anything moved.
        if (!isBluetoothAvailable(context)) {
            return 1;
        } else if (!areNecessaryBluetoothPermissionsGranted(context)) {
            return 2;
        } else if (!isBleEnabled(context)) {
            return 3;
        } else if (!isLocationPermissionGranted(context)) {
            return 4;
        } else if (!isLocationEnabled(context)) {
            return 5;
        }
        return 0;
    }

    //存储权限无需申请，直接返回true
    public static boolean verifyStoragePermissions(Activity activity)
    {
        return true;

    }

}
