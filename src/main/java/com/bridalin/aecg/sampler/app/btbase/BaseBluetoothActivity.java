/*
 * Activity base that walks the prerequisites for Bluetooth Low Energy in order and, at the first
 * one missing, launches the matching prompt. That prompt is a runtime permission request, the
 * app's system settings page, or the enable-Bluetooth or location settings screen. Each answer
 * comes back through one of two launchers, whose callbacks rerun the chain, so the flow advances
 * one step per answer until checkSuccess is reached. Location steps apply only when a subclass
 * sets withLocation. promptedState ties each answer to the state code recorded before its prompt.
 */
package com.bridalin.aecg.sampler.app.btbase;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bridalin.aecg.sampler.app.PermisionUtils;

import java.util.Map;

public  class BaseBluetoothActivity extends AppCompatActivity {
    /**
     * When false, a missing location permission or a disabled location service never blocks
     * checkSuccess.
     */
    protected boolean withLocation = false;
    private ActivityResultLauncher<String[]> launcher;
    private ActivityResultLauncher<Intent> activityLauncher;
    /** PermisionUtils.checkState as it was when checkState last ran, so before its prompt. */
    private int promptedState;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // registerForActivityResult must be called before the activity is started, hence here.
        // Both callbacks re-run check only when the answer was yes or changed the state, so a
        // granted permission or a setting turned on resumes the chain at the next step, and a
        // declined prompt ends it instead of asking again at once.
        launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // Example: promptedState is 2 because the Bluetooth permissions are
                        // missing. If the user grants both and the adapter is off, the code
                        // becomes 3 and check runs again, asking to turn Bluetooth on. If the user
                        // declines, the code stays 2 and no new request is made.
                        if (PermisionUtils.checkState(BaseBluetoothActivity.this) != promptedState) check();
                    }
                });

        activityLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // Settings screens can return without RESULT_OK even after the
                                // user changed something, so a moved state code also resumes the
                                // chain.
                                if (result.getResultCode() == RESULT_OK
                                        || PermisionUtils.checkState(BaseBluetoothActivity.this) != promptedState) check();
                            }
                        });


    }


    /**
     * checkSuccess runs only when every step in checkState passes; a failing step has already
     * launched its own prompt or toast.
     */
    private void check() {
        if (checkState()) {
            checkSuccess();
        }
    }
    /**
     * Hook for subclasses; empty here.
     */
    protected void checkSuccess() {
    }

    /**
     * Checks the state/status of all needed sub systems
     * @return
     */
    protected boolean checkState() {
        // PermisionUtils.checkState always includes the location checks, so this code can reflect
        // location even when withLocation is false and this method skips those steps.
        promptedState = PermisionUtils.checkState(this);
        // A missing BLE feature cannot be fixed by a prompt, so this step only shows a toast and
        // the chain stops.
        if (!PermisionUtils.isBluetoothAvailable(this)) {
            Toast.makeText(this, "Bluetooth not available", Toast.LENGTH_LONG).show();
            return false;
        }
        if(!PermisionUtils.areNecessaryBluetoothPermissionsGranted(this)){
            showBluetoothPermissionRequired();
            return false;
        }
        if(!PermisionUtils.isBleEnabled(this)){
            showBluetoothDisable();
            return false;
        }
        if(withLocation){
            if(!PermisionUtils.isLocationPermissionGranted(this)){
                showLocationPermissionRequired();
                return false;
            }
            if(!PermisionUtils.isLocationEnabled(this)){
                showLocationDisable();
                return false;
            }
        }

        return true;
    }

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra defaults to STATE_OFF. Transitional states such as turning on or
                // off are ignored, so check runs only once the adapter settles.
                int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (bleState == BluetoothAdapter.STATE_ON) {
                    check();
                } else if (bleState == BluetoothAdapter.STATE_OFF) {
                    check();
                }
            }
        }
    };

    /**
     * Records that a request was already made. shouldShowRequestPermissionRationale is also false
     * before the first request, so without this flag the user would be sent to settings without
     * ever being asked.
     */
    private boolean isShowBluetoothPermissionRequired = false;
    private void showBluetoothPermissionRequired(){
        // From the second call on, if neither permission may show a rationale the system will not
        // show its dialog again, so the app settings page is opened instead and its result returns
        // through activityLauncher.
        if(isShowBluetoothPermissionRequired && PermisionUtils.isBluetoothPermissionDeniedForever(BaseBluetoothActivity.this)){
            //支持检测出不再提示，如果永不在显示就跳转
            activityLauncher.launch(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        }else{
            isShowBluetoothPermissionRequired = true;
            launcher.launch(new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT});

        }
    }

    private void showBluetoothConnectPermissionRequired(){
        if(isShowBluetoothPermissionRequired && PermisionUtils.isBluetoothConnectPermissionDeniedForever(BaseBluetoothActivity.this)){
            //支持检测出不再提示，如果永不在显示就跳转
            activityLauncher.launch(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        }else{
            isShowBluetoothPermissionRequired = true;
            launcher.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT});

        }
    }

    /**
     * Kept separate from the Bluetooth flag so the location permissions get their own first direct
     * request.
     */
    private boolean isShowLocationPermissionRequired = false;
    private void showLocationPermissionRequired(){
        if(isShowLocationPermissionRequired && PermisionUtils.isLocationPermissionDeniedForever(BaseBluetoothActivity.this)){

            //支持检测出不再提示，如果永不在显示就跳转
            activityLauncher.launch(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        }else{
            isShowLocationPermissionRequired = true;
            // Coarse location is requested alongside fine, but only the fine grant makes the
            // location step pass.
            launcher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION});

        }
    }

    private void showLocationDisable() {
        activityLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void showBluetoothDisable() {
            // The system dialog returns RESULT_OK when the user turns Bluetooth on, which reruns
            // check.
            activityLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

}
