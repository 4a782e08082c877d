/*
 * Hosts a Cocos2d-x game activity and gives native code access to device facts, billing, camera,
 * ads, local notifications and runtime permissions. Native code calls the public instance methods,
 * and most of them move onto the UI thread with runOnUiThread before touching views or the
 * inherited billing methods. Results travel back through the static callbacks, which post to the
 * GL thread and call the matching native method. Those static methods reach the instance through
 * mActivity, which is set in onCreate, so they must not run before onCreate. Camera access passes
 * through a permission flow driven by an in-memory request counter and a flag kept in
 * SharedPreferences, and local notifications are AlarmManager broadcasts keyed by an integer id.
 */
package jp.elvevio.tofusushi;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.movieinterstitial.cocos2dx.InterstitialActivityBridge;
import com.ironsource.moviereward.cocos2dx.RewardActivityBridge;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.elvevio.tofusushi.util.SkuDetails;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxNativeAlert;

public class AppActivity extends BillingActivity {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * tell which permission a result belongs to.
     */
    static final int CODE_PERMISSIONS_REQUEST_CAMERA = 200;
    static final int CODE_PERMISSIONS_REQUEST_GET_ACCOUNTS = 100;

    private static final String TAG = "tofusushi";

    /**
     * The single instance used by the static callbacks and the dialog listeners; each onCreate
     * overwrites it.
     */
    private static AppActivity mActivity;

    /**
     * Stays empty until initUdid runs, which happens only once GET_ACCOUNTS is held or on releases
     * below API 23.
     */
    private String mUdid = "";
    private String mAppVersion = "";
    private native void initJNIBridge(final Activity activity);

    private CameraView mCameraView = null;

    /**
     * SharedPreferences key recording that shouldShowRequestPermissionRationale once returned true
     * for the camera; it survives restarts, unlike the request counter.
     */
    private final String Key_IsShowRequestPermissionRationaleDone = "Key_IsShowRequestPermissionRationaleDone";

    private boolean mIsShowRequestPermissionRationaleDone = false;

    /**
     * Not persisted, so it starts at 0 in each activity instance; onRequestPermissionsResult reads
     * it to choose which dialog follows a camera denial.
     */
    private int mCameraPermissionRequestCount = 0;

    private final String preferenceName = "DataSave";

    /**
     * IronSourceのインスタンスを実装する
     */
    InterstitialActivityBridge mInterstitialActivityBridge;
    RewardActivityBridge mRewardActivityBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DEBUG.LOG.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Must be assigned before anything below posts work that reads mActivity.
        mActivity = this;

        Config.init();

        // 初期化
        runOnUiThread(new Runnable() {
            public void run() {
                // Passes the activity to native code on the UI thread, using the mActivity
                // reference assigned above.
                initJNIBridge(mActivity);
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        initAppVersion();

        // Key_IsShowRequestPermissionRationaleDoneの取得
        mIsShowRequestPermissionRationaleDone = getIsShowRequestPermissionRationaleDone();

        // Either fills mUdid at once or asks for GET_ACCOUNTS, in which case the result arrives
        // later in onRequestPermissionsResult.
        checkSelfPermissionOfGetAccounts();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    public void onPause() {
        IronSource.onPause(this);

        super.onPause();

        // Closing the camera on pause also notifies native code, because closeCamera reports an
        // empty photo.
        if (mCameraView != null) {
            closeCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // The arguments are the red, green, blue, alpha, depth and stencil bit sizes: an RGB565
        // surface with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    public String getPlatform() {
        DEBUG.LOG.i( "getPlatform() :" + Build.MODEL );
        return Build.MODEL;
    }

    public String getDevice() {
        DEBUG.LOG.i( "getDevice() :" + Build.DEVICE );
        return Build.DEVICE;
    }

    public String getOs() {
        DEBUG.LOG.i( "getOs() :" + Build.VERSION.RELEASE );
        return Build.VERSION.RELEASE;
    }

    public String getUdid() {
        DEBUG.LOG.i( "getUdid() :" + mUdid );
        return mUdid;
    }

    public String getAppVersion() {
        DEBUG.LOG.i( "getAppVersion() :" + mAppVersion );
        return mAppVersion;
    }

    public boolean getIsDebug() {
        DEBUG.LOG.i( "getIsDebug() :false" );
        return false;
    }

    public boolean getIsReachable() {
        DEBUG.LOG.i("getIsReachable :" );
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // A null active network means there is no connection; otherwise the result follows
        // isConnected.
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        } else {
            if (activeNetwork.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public boolean isInstalledApp(String packageName) {

        try{
            PackageManager packageManager = getPackageManager();
            // The lookup serves only as an existence probe: it throws NameNotFoundException for an
            // absent package, which becomes false.
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;

        } catch (PackageManager.NameNotFoundException e){
            return false;
        }

    }

    public void initializeIronsouce(String appKey) {
        //IronSourceのインスタンスを初期化する
        IronSource.init(this, appKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        // The bridges are created only after init, so they stay null until this method has run
        // once.
        mInterstitialActivityBridge = new InterstitialActivityBridge(this);
        mRewardActivityBridge = new RewardActivityBridge(this);

        // Runs the SDK's integration check; it does not affect any field set here.
        IntegrationHelper.validateIntegration(this);
    }

    public void setPreventSleep( final boolean preventSleep ) {
        DEBUG.LOG.i( "setPreventSleep :" + preventSleep );

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Window flags must be changed on the UI thread, hence the post; true keeps the
                // screen on and false lets it sleep again.
                if ( preventSleep ) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public void requestProducts(final String[] productIds) {
        DEBUG.LOG.i(TAG, "requestProducts() :" + productIds);
        runOnUiThread(new Runnable() {
            public void run() {
                // Each billing request is handed to the inherited billing method on the UI thread;
                // its outcome returns later through onRequestProductsFinished, onPurchaseFinished
                // or onRestoreFinished.
                requestGetProducts(productIds);
            }
        });
    }

    public void requestPurchase(final String productId) {
        DEBUG.LOG.i(TAG, "requestPurchase() :" + productId);
        runOnUiThread(new Runnable() {
            public void run() {
                requestInappBilling(productId);
            }
        });
    }

    public void requestRestore() {
        DEBUG.LOG.i(TAG, "requestRestore()");
        runOnUiThread(new Runnable() {
            public void run() {
                requestRestoreBilling();
            }
        });
    }

    public void launchCamera() {
        DEBUG.LOG.i(TAG, "launchCamera()");

        // Does not open the camera directly; the permission check decides whether
        // execLaunchCamera, a permission request or an explanation dialog follows.
        checkSelfPermissionOfCamera();
    }

    private void execLaunchCamera() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The null check keeps repeated launches from stacking a second CameraView in the
                // frame layout.
                if ( mCameraView == null ) {
                    mCameraView = new CameraView(mActivity);
                    mFrameLayout.addView(mCameraView);
                }
            }
        });
    }

    public void closeCamera() {
        // Closing reuses the photo path with a zero-length array and filter 0, so native code
        // receives size 0 and takes the same teardown route as after a real photo.
        onPictureTaken( new byte[0], 0 );
    }

    public boolean checkCameraHardware() {
        return _checkCameraHardware(mActivity);
    }

    private boolean _checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Removes and destroys the camera view and clears mCameraView so the next launch builds a
     * fresh one, then forwards the bytes to native code. Both teardown steps are guarded, so the
     * call also works when no camera is open, and native code is notified either way.
     */
    public void onPictureTaken( final byte[] bitmapdata, final int selectedFilterType ) {

        if ( mFrameLayout != null ) {
            mFrameLayout.removeView(mCameraView);
        }

        if ( mCameraView != null ) {
            mCameraView.destroy();
            mCameraView = null;
        }

        // Native calls are posted to the GL thread so they run on the thread that drives the game.
        super.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.nativeDidTakenPhoto( bitmapdata.length, bitmapdata, selectedFilterType );
            }
        });
    }

    @Override
    public void onLowMemory() {
        DEBUG.LOG.i(TAG, "onLowMemory()");
        super.onLowMemory();

        // Tells native code about memory pressure after the platform has handled it.
        nativeOnLowMemory();
    }

    public void registerGCM( final String senderId ) {
    }


    /**
     * Static so callers without an instance can report a purchase; it relies on mActivity and
     * posts the native call to the GL thread.
     */
    public static void requestRegisterTransactionPurchased(final String productId, final String orderId, final boolean doResolve) {

        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.nativeRegisterTransactionPurchased(productId, orderId, doResolve);
            }
        });
    }


    /**
     * Same pattern for subscriptions; the native declaration calls the last two parameters token
     * and isStartupCheck, which receive orderId and doResolve by position.
     */
    public static void requestRegisterSubscription(final String productId, final String orderId, final boolean doResolve) {

        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.nativeRegisterSubscription(productId, orderId, doResolve);
            }
        });
    }

    /**
     * Hands the product details from the billing side to native code on the GL thread.
     */
    public static void onRequestProductsFinished( final SkuDetails[] productDetails ) {

        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.nativeOnRequestProductsFinished(productDetails);
            }
        });
    }

    /**
     * Reports a single purchase outcome and its product id to native code on the GL thread.
     */
    public static void onPurchaseFinished( final boolean success, final String productId ) {

        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.nativeOnPurchaseFinished(success, productId);
            }
        });
    }

    /**
     * Reports a restore outcome together with the restored product ids to native code on the GL
     * thread.
     */
    public static void onRestoreFinished( final boolean success, final String[] productIds ) {

        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.nativeOnRestoreFinished(success, productIds);
            }
        });
    }

    private native static void nativeOnLowMemory();
    private native static void nativeDidTakenPhoto( final int size, final byte[] bitmapdata , final int selectedFilterType );
    private native static void nativeOnRequestProductsFinished( final SkuDetails[] productDetails);
    private native static void nativeOnPurchaseFinished( final boolean success, final String productId );
    private native static void nativeOnRestoreFinished( final boolean success, final String[] productIds );
    private native static void nativeRegisterTransactionPurchased(final String productId, final String orderId, final boolean doResolve);
    private native static void nativeRegisterSubscription(final String productId, final String token, final boolean isStartupCheck);
    private native static void nativeUnregisterSubscription();

    /**
     * Fires delaySeconds after now; for example, a delay of 3600 at 10:15:20 schedules 11:15:20.
     * RTC_WAKEUP wakes the device at that wall-clock time.
     */
    public void showLocalNotification(final String message, int delaySeconds, int id) {
        DEBUG.LOG.i(TAG, "showLocalNotification: message=" + message + ", tag=" + id);

        PendingIntent pendingIntent = getPendingIntent(message, id);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delaySeconds);

        // デバイスに通知を入れる
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Scheduling again with the same id replaces the earlier alarm, because getPendingIntent
        // returns an equal PendingIntent for that id.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public void showLocalNotificationHourMin(final String message, int id, int hour_of_day, int minute) {
        DEBUG.LOG.i(TAG, "showLocalNotification" + " hour=" + hour_of_day + ", min=" + minute);

        PendingIntent pendingIntent = getPendingIntent(message, id);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        // Moves the date to tomorrow when the target time has passed or falls in the current
        // minute. At 14:30, a target of 14:30 or 09:00 moves a day ahead, while 14:45 or 15:10
        // stays today.
        if (hour_of_day < currentHour || (hour_of_day <= currentHour && minute <= currentMinute)) {
            calendar.add(Calendar.DATE, 1);
        }

        // The day is settled first, then hour and minute are overwritten and seconds zeroed, so
        // the alarm fires at the start of the chosen minute.
        calendar.set(Calendar.HOUR_OF_DAY, hour_of_day);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // デバイスに通知を入れる
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        // hh with a gives 12-hour time with AM/PM; the formatter is used only for the log line.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
        DEBUG.LOG.i(TAG, "set notification date = " + dateFormat.format(calendar.getTime()));
    }

    public void cancelLocalNotification(int id) {
        DEBUG.LOG.i(TAG, "cancelLocalNotification");

        // A null message still cancels the alarm, because PendingIntent matching ignores extras;
        // only the request code (the id) and the target receiver must match.
        PendingIntent pendingIntent = getPendingIntent(null, id);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case CODE_PERMISSIONS_REQUEST_GET_ACCOUNTS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only a grant fills mUdid; a denial or a cancelled dialog leaves it empty for
                    // this session.
                    initUdid();

                }
                return;

            case CODE_PERMISSIONS_REQUEST_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A grant opens the camera view at once.
                    execLaunchCamera();

                } else {

                    // A denial closes the camera first, so native code gets its empty-photo notice
                    // before any dialog appears.
                    closeCamera();

                    // Count 1 means the first request in this flow was denied, and the explanation
                    // dialog follows; its OK asks again and raises the count to 2. A denial after
                    // that shows the dialog offering the settings screen instead.
                    if ( mCameraPermissionRequestCount == 1 ) {
                        showExplanationMessageForInvalidCameraFeature();
                    } else {
                        showExplanationMessageForCameraPermission();
                    }
                }
                return;
        }
    }

    public void showToastMessage(final String message) {
        DEBUG.LOG.i(TAG, "showToastMessage: " + message);

        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                // Places the toast at the bottom center with no offset.
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        });

    }

    private void checkSelfPermissionOfCamera() {

        // Below API 23 the permission is granted at install, so the camera opens without any
        // request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            // カメラを起動するために必要なパーミッションのチェック
            int permissionState = this.checkSelfPermission(Manifest.permission.CAMERA);
            if (permissionState == PackageManager.PERMISSION_GRANTED) {

                execLaunchCamera();

            } else {

                // True after an earlier denial. The first such case is persisted so the else
                // branch can later tell never-asked from a refusal the system no longer prompts
                // for, since the method returns false in both cases.
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                    if ( !mIsShowRequestPermissionRationaleDone ) {

                        // ShouldShowRequestPermissionRationaleを呼び出したことを記録
                        mIsShowRequestPermissionRationaleDone = true;
                        setIsShowRequestPermissionRationaleDone(mIsShowRequestPermissionRationaleDone);
                    }

                    // ユーザがパーミッションを拒否したことがある場合
                    // カメラパーミッション承認を促す
                    this.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            CODE_PERMISSIONS_REQUEST_CAMERA);

                    // カメラパーミッション承認を促した回数を記録
                    mCameraPermissionRequestCount = 1;

                } else {
                    // With the flag unset, the app treats the permission as never refused and
                    // makes a normal request. With it set, it treats the refusal as final and only
                    // shows the explanation dialog.
                    if ( !mIsShowRequestPermissionRationaleDone ) {

                        // カメラパーミッション承認を促す
                        this.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            CODE_PERMISSIONS_REQUEST_CAMERA);

                        // カメラパーミッション承認を促した回数を記録
                        mCameraPermissionRequestCount = 1;

                    } else {
                        // カメラ機能の開始を禁止する
                        showExplanationMessageForInvalidCameraFeature();
                    }
                }
            }
        } else {

            execLaunchCamera();
        }
    }

    private void checkSelfPermissionOfGetAccounts() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            // アカウントを取得するために必要なパーミッションのチェック
            int permissionState = this.checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
            if (permissionState == PackageManager.PERMISSION_GRANTED) {

                initUdid();
            } else {

                // When a rationale would be due, nothing is requested and mUdid stays empty for
                // this session.
                if (!this.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {

                    // パーミッションを要求する
                    this.requestPermissions(
                            new String[] {Manifest.permission.GET_ACCOUNTS},
                            CODE_PERMISSIONS_REQUEST_GET_ACCOUNTS);
                }
            }
        } else {

            initUdid();
        }
    }

    /**
     * Returns false when the key has never been written.
     */
    private boolean getIsShowRequestPermissionRationaleDone() {

        // データの保存先を宣言（SharedPreferences）
        SharedPreferences prefs = this.getSharedPreferences( preferenceName, Context.MODE_PRIVATE );
        // IsShowRequestPermissionRationaleDoneの値を取得する。
        return prefs.getBoolean(Key_IsShowRequestPermissionRationaleDone, false);
    }

    private void setIsShowRequestPermissionRationaleDone(boolean flag) {

        // データの保存先を宣言（SharedPreferences）
        SharedPreferences prefs = this.getSharedPreferences( preferenceName, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Key_IsShowRequestPermissionRationaleDone, flag);
        // apply writes asynchronously; the field in memory already holds the value, so nothing
        // waits for the write.
        editor.apply();
    }

    private void showExplanationMessageForCameraPermission() {

        final Resources resources = getResources();
        final String message = "";
        final String title = resources.getString(R.string.CAMERA_PERMISSION_REQUIRED);

        final String closeButton = resources.getString(R.string.CANCEL_BUTTON);
        final String permissionButton = resources.getString(R.string.CAMERA_PERMISSION_BUTTON);
        final String neutralButton = "";

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {

                dialog.cancel();
                switch (which) {
                    // Only the positive button opens this package's app-details settings screen;
                    // the cancel button just dismisses the dialog.
                    case DialogInterface.BUTTON_POSITIVE: { // 設定画面へ遷移

                        String packageName = getApplication().getPackageName();
                        final Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse("package:" + packageName));
                        mActivity.startActivity(intent);
                    }
                }

                // カメラ画面を閉じる
                mActivity.closeCamera();
            }
        };
        Cocos2dxNativeAlert.showNativeAlert(message,
                title,
                closeButton,
                permissionButton,
                neutralButton,
                listener
        );
    }

    private void showExplanationMessageForInvalidCameraFeature() {

        final Resources resources = getResources();
        final String message = "";
        final String title = resources.getString(R.string.CAMERA_PERMISSION_DESCRIPTION);

        final String closeButton = "";
        final String permissionButton = resources.getString(R.string.OK_BUTTON);
        final String neutralButton = "";

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {

                dialog.cancel();

                // requestPermissions exists only from API 23, so on older releases OK merely
                // dismisses the dialog.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    mActivity.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            CODE_PERMISSIONS_REQUEST_CAMERA);

                    // カメラパーミッション承認を促した回数を記録
                    mCameraPermissionRequestCount++;
                }
            }
        };
        Cocos2dxNativeAlert.showNativeAlert(message,
                title,
                closeButton,
                permissionButton,
                neutralButton,
                listener
        );
    }

    private void initUdid() {

        // Get UDID
        AccountManager manager = AccountManager.get(this);
        // Only accounts of type "com.google" are considered, and only the first one is used.
        Account[] accounts = manager.getAccountsByType("com.google");

        try {

            if ( accounts.length > 0 ) {
                // The account name is run through the adapter built with "MD5", so mUdid holds the
                // digest rather than the name; having no account or any exception leaves it empty.
                MessageDigestAdapter md = new MessageDigestAdapter("MD5");
                String account = accounts[0].name;
                mUdid = md.digest(account);
            } else {
                mUdid = "";
            }

        } catch (Exception e) {
            mUdid = "";
        }
    }

    private void initAppVersion() {

        String packageName = getApplication().getPackageName();

        try {
            // App Version
            mAppVersion = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version is reported when the package lookup fails.
            mAppVersion = "";
        }
    }

    private PendingIntent getPendingIntent(String message, int id) {
        Intent intent = new Intent(getApplicationContext(), LocalNotificationReceiver.class);
        // The id is used both as an extra and as the request code, so each id is a separate alarm;
        // FLAG_UPDATE_CURRENT swaps in the new message when an id is reused.
        intent.putExtra("key", id);
        intent.putExtra("message", message);
        return PendingIntent.getBroadcast(this.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
