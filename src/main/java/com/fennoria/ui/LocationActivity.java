/*
 * Obtains a single device location and returns it to the caller as Latitude and Longitude extras
 * with RESULT_OK. Unless a permission request is outstanding, each onResume checks
 * ACCESS_FINE_LOCATION and asks for it, or sends the user to app settings, as needed;
 * startToGetLocation then picks a provider. A last known fix under five minutes old is returned at
 * once. Otherwise a one-shot update is requested through a PendingIntent broadcast that
 * singleUpdateReceiver forwards to mLocationListener, and a 30-second timer falls back to the last
 * known fix.
 */
package com.fennoria.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.TPUtil;

import java.util.Date;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;

public class LocationActivity extends Activity {

    /**
     * Non-null only while a request is in progress. The receiver and the timeout both check it,
     * and stopLocationService clears it, so a fix or timeout that comes after stopping does
     * nothing.
     */
    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private Location mLastLocation = null;
    /**
     * Created once and reused for later requests, so removeUpdates in the receiver cancels the
     * request that was made with this same PendingIntent.
     */
    private PendingIntent mSingleUpdatePendingIntent = null;
    /**
     * Created with the activity, so the timeout runnable runs on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Controls the progress bar's visibility through updateLoadingIcons.
     */
    private boolean mLoading = false;

    /**
     * The same action string builds the PendingIntent and the receiver's filter; both must match
     * for the fix to arrive.
     */
    private static String SINGLE_LOCATION_UPDATE_ACTION = "com.radioactiveyak.places.SINGLE_LOCATION_UPDATE_ACTION";

    // requestSingleUpdate の結果を受け取るレシーバー
    final BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logInfo("LocationActivity.requestSingleUpdate, singleUpdateReceiver onReceive");

            // Unregisters itself on the first delivery because only one update was requested;
            // stopLocationService later tolerates the receiver being gone.
            context.unregisterReceiver(LocationActivity.this.singleUpdateReceiver);

            Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            // Forwards only while a request is still active; after stopLocationService the
            // listener is null and the fix is dropped.
            if (mLocationListener != null && location != null) {
                mLocationListener.onLocationChanged(location);
            }

            mLocationManager.removeUpdates(mSingleUpdatePendingIntent);
        }
    };
    /**
     * Tell apart the permission request and the return from the app details settings screen.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;
    private static final int REQUEST_CODE_DETAILS_SETTINGS = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug("LocationActivity.onCreate");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// ソフトウェアキーボードを常に隠す
        setContentView(R.layout.activity_location);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (mLocationManager == null) {
            Toast.makeText(this, "can't get location", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        updateLoadingIcons();
    }

    // GPS/ネットワーク以外の先の位置情報がある場合は無視する。
    private String getBestProvider() {
        // GPS is chosen only when TPConfig.useGPSToGetTrendLocation is set and GPS is enabled,
        // otherwise the network provider if it is enabled. Null comes back when neither is enabled
        // or there is no manager, and startToGetLocation then shows the location-settings dialog.
        String provider = null;
        if (mLocationManager != null) {
            if (TPConfig.useGPSToGetTrendLocation && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }
        return provider;
    }

    /**
     * Set just before asking for permission, so the onResume that follows the system dialog does
     * not ask again. It is reset by onPause while a request runs and by the location-settings
     * dialog.
     */
    private boolean mRequestPermission = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty result array, which the system can deliver when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startToGetLocation();
            } else {
                // After a denial this flag chooses between finishing and directing the user to app
                // settings, where the permission can still be granted.
                boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (needRationale) {
                    DebugLog.traceWithCaller("パーミッションリクエストが拒否されたので続行不可");

                    // だいたい「許可しない」で拒否…
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();

                    finish();
                } else {
                    DebugLog.traceWithCaller("「2度と表示しない」でパーミッションリクエストが拒否されたので続行不可");

                    // 「2度と表示しない」で拒否されたはず。設定画面を開くよう促す。
                    AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
                    builder.setMessage(R.string.request_to_grant_location_permission_on_settings);
                    builder.setNotCancelable();
                    builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The result comes back in onActivityResult under
                            // REQUEST_CODE_DETAILS_SETTINGS, which checks the permission again.
                            startActivityForResult(TPUtil.createApplicationDetailsSettingsOpenIntent(LocationActivity.this), REQUEST_CODE_DETAILS_SETTINGS);
                        }
                    });
                    builder.show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.traceWithCaller("mRequestPermission[" + mRequestPermission + "]");
        // Skipped without a LocationManager, which is the case where onCreate has already called
        // finish, and while a request set by doRequestPermission is outstanding.
        if (mLocationManager != null && !mRequestPermission) {
            // パーミッションリクエストを出すので一度だけ
            startToGetLocationWithPermissionCheck();
        }
    }

    private void startToGetLocationWithPermissionCheck() {
        DebugLog.infoWithCaller("start");

        DebugLog.infoWithCaller("Permission Check");
        // On devices without runtime permissions this check reports granted, so the flow goes
        // straight to startToGetLocation.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // True when the user refused before without choosing not to be asked again. The
            // explanation dialog comes first and can only be left with OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                DebugLog.traceWithCaller("以前拒否されたので案内を表示しパーミッションリクエストを再表示する");

                AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
                builder.setMessage(R.string.require_location_permission_to_for_trend);
                builder.setNotCancelable();
                builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // パーミッションリクエストを出す
                        doRequestPermission();
                    }
                });
                builder.show();
            } else {
                // 以前尋ねられていないのでそのままパーミッションリクエストを出す
                doRequestPermission();
            }
        } else {
            DebugLog.traceWithCaller("許可されている、またはAndroid 6.0以前");

            // 位置情報の取得開始
            startToGetLocation();
        }
    }

    private void doRequestPermission() {
        // パーミッションリクエストを出す (結果は onRequestPermissionsResult で受ける)
        mRequestPermission = true;
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_CODE_PERMISSION
        );
    }

    private void updateLoadingIcons() {
        // 読み込み中アイコン表示
        ProgressBar waitBar = (ProgressBar) findViewById(R.id.waitBar);
        waitBar.setVisibility(mLoading ? View.VISIBLE : View.INVISIBLE);
    }

    private void startToGetLocation() {

        mLoading = true;

        String provider = getBestProvider();
        // Without an enabled provider a dialog offers the system location settings, or Cancel,
        // which finishes with no result.
        if (provider == null) {
            DebugLog.logInfo("LocationActivity.startToGetLocation: provider is null");

            // 位置情報設定ダイアログの表示
            new AlertDialog.Builder(LocationActivity.this)
                    .setTitle(R.string.place_activity_location_setting_dialog_title)
                    .setMessage(R.string.place_activity_location_setting_dialog_message)
                    .setPositiveButton(R.string.place_activity_location_setting_dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 位置情報設定画面Intentのキック
                            try {
                                // Returning from settings resumes this activity, and onResume runs
                                // the check again.
                                mRequestPermission = false;
                                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), "can't get location", Toast.LENGTH_SHORT).show();
                                // With no settings screen to open, the activity ends with no
                                // result.
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.place_activity_location_setting_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create().show();

            // No request was started here, so this mainly unregisters the receiver if an earlier
            // attempt left it registered; the exception for a receiver that is not registered is
            // caught inside.
            stopLocationService();
        } else {
            DebugLog.logInfo("LocationActivity.startToGetLocation: provider[" + provider + "]");

            // 注1) AndroidManifest.xml に以下の許可が必要
            //  android.permission.ACCESS_FINE_LOCATION
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                DebugLog.logDebug(" LocationActivity: last location: [" + location.getLatitude() + "," + location.getLongitude() + "]");
            } else {
                DebugLog.logDebug(" LocationActivity: last location: unknown");
            }

            if (location != null) {
                long diff = (new Date()).getTime() - location.getTime();
                DebugLog.logDebug(" LocationActivity: last location elapsed[" + (diff / 1000) + "sec]");
                // Five minutes is 300000 ms. A fix taken 120 s ago gives diff 120000 and is
                // returned at once, while one taken 400 s ago gives 400000 and a fresh update is
                // requested.
                if (diff <= 5 * 60 * 1000) {
                    // 5分以内の位置情報は許可する.
                    DebugLog.logDebug(" LocationActivity: use last location");
                    mLastLocation = location;

                    // 返却
                    Intent intent = new Intent();
                    intent.putExtra("Latitude", mLastLocation.getLatitude());
                    intent.putExtra("Longitude", mLastLocation.getLongitude());
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
                DebugLog.logDebug(" LocationActivity: don't use last location");
            }

            // Never passed to the LocationManager itself: the broadcast receiver calls it. Only
            // onLocationChanged acts; the status and provider callbacks just log.
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    DebugLog.logInfo("LocationActivity.startToGetLocation: onLocationChanged");
                    LocationActivity.this.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    DebugLog.logInfo("LocationActivity.startToGetLocation: onStatusChanged");
                }

                @Override
                public void onProviderEnabled(String provider) {
                    DebugLog.logInfo("LocationActivity.startToGetLocation: onProviderEnabled");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    DebugLog.logInfo("LocationActivity.startToGetLocation: onProviderDisabled");
                }
            };

            // Single location update
            if (mSingleUpdatePendingIntent == null) {
                // 生成していなければ作る
                mSingleUpdatePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(SINGLE_LOCATION_UPDATE_ACTION).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // The receiver is registered before requestSingleUpdate, so the broadcast cannot
            // arrive with nothing listening.
            IntentFilter filter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
            registerReceiver(singleUpdateReceiver, filter);
            DebugLog.logInfo("LocationActivity: requestSingleUpdate start");
            // Fires the PendingIntent once, with the fix stored under KEY_LOCATION_CHANGED.
            mLocationManager.requestSingleUpdate(provider, mSingleUpdatePendingIntent);

            // タイマーをセットし、指定時間経っても位置が取れない場合はエラー通知する
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (mLocationManager != null) {
                        // A non-null listener here means no fix arrived and nothing stopped the
                        // request within 30 s (1000 * 30 ms). The provider captured when the
                        // request began is asked for its last known fix, which is returned even
                        // when it is older than five minutes.
                        if (mLocationListener != null) {
                            DebugLog.logInfo("LocationActivity: location request timed out!");

                            // 前回位置情報が取得できていればそれを利用し、次にそれすらない場合はエラーにする
                            Location lastLocation = mLocationManager.getLastKnownLocation(provider);
                            if (lastLocation != null) {
                                DebugLog.logInfo("LocationActivity: location => use last location instead..");

                                onLocationChanged(lastLocation);

                                Toast.makeText(LocationActivity.this, R.string.place_activity_location_use_last_location, Toast.LENGTH_LONG).show();
                            } else {
                                DebugLog.logInfo("LocationActivity: => no last location, error.");

                                // 位置情報の取得をやめる
                                stopLocationService();

                                // With no fallback fix the request is stopped and the activity
                                // stays open without a result.
                                Toast.makeText(LocationActivity.this, R.string.place_activity_location_not_found, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }, 1000 * 30);

            // 読み込み中アイコンを前へ
            updateLoadingIcons();
        }
    }

    /**
     * Shared end point for the receiver path and the timeout fallback: stores the fix, stops the
     * request and finishes with the coordinates.
     */
    protected void onLocationChanged(Location location) {
        DebugLog.logInfo("LocationActivity.onLocationChanged");

        DebugLog.logInfo("LocationActivity: found location: " + location.getLatitude() + ", " + location.getLongitude());
        mLastLocation = location;

        // 位置情報取得停止
        stopLocationService();

        // 返却
        Intent intent = new Intent();
        intent.putExtra("Latitude", mLastLocation.getLatitude());
        intent.putExtra("Longitude", mLastLocation.getLongitude());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        DebugLog.logDebug("LocationActivity.onPause");

        // Stopping here means a fix or timeout that arrives while paused is ignored. A request in
        // progress starts again in onResume.
        if (mLocationListener != null) mRequestPermission = false;
        stopLocationService();
    }

    /**
     * Can be called repeatedly. The listener is removed only when present, and the
     * IllegalArgumentException from unregistering a receiver that is not registered is swallowed.
     */
    void stopLocationService() {
        DebugLog.logInfo("LocationActivity.stopLocationService");

        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
        try {
            unregisterReceiver(singleUpdateReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered, or already unregistered on delivery.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before the next onResume. Because mRequestPermission is still set from the earlier
        // request, this branch is what restarts the flow once the permission has been granted in
        // settings.
        if (requestCode == REQUEST_CODE_DETAILS_SETTINGS) {
            // 設定画面から戻る
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // パーミッション状態が変わっていたら位置情報取得
                startToGetLocationWithPermissionCheck();
            } else {
                // 再度パーミッション権限がないので続行できない
                DebugLog.traceWithCaller("設定画面から戻るも権限がないので続行不可");
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
