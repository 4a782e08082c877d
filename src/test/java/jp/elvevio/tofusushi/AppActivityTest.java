/*
 * Robolectric tests of AppActivity's device-facing behaviour: startup and teardown, the device and
 * app facts it reports, the udid, reachability, installed apps, keeping the screen on, toasts and
 * low memory. Each test starts the activity through Host, usually with a FakePlayStore installed,
 * and checks the calls recorded by NativeSide or Robolectric's shadows.
 */
package jp.elvevio.tofusushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import host.FakePlayStore;
import host.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * The udid the activity must report for the first Google account once account access is
     * granted.
     */
    private static final String MD5_OF_ACCOUNT = "b946f2a0c0264d3d46b7d332c9f0b7c7";

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startOpensTheGameFullScreenAndLifecycleReachesBilling() {
        Host.installDevice(new FakePlayStore());
        ActivityController<AppActivity> controller = Host.launch();
        AppActivity activity = controller.get();

        // Exactly one initJNIBridge call must reach the native side, and it must carry this
        // activity as its first argument.
        assertEquals(1, NativeSide.calls("initJNIBridge").size());
        assertSame(activity, NativeSide.calls("initJNIBridge").get(0).args[0]);
        ViewGroup frame = (ViewGroup) shadowOf(activity).getContentView();
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Startup must request account access, which is what the udid depends on.
        assertEquals(Manifest.permission.GET_ACCOUNTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Exactly one connection is unbound after destroy, which shows the billing binding made at
        // start is released.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void deviceAndAppFactsWithTheUdidOfTheFirstGoogleAccount() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        // A second Google account is added to check that only the first account feeds the udid.
        shadowOf(AccountManager.get(app)).addAccount(new Account("second@example.com", "com.google"));
        AppActivity activity = Host.start(new FakePlayStore());

        assertEquals(Build.MODEL, activity.getPlatform());
        assertEquals(Build.DEVICE, activity.getDevice());
        assertEquals(Build.VERSION.RELEASE, activity.getOs());
        assertEquals("1.0", activity.getAppVersion());
        assertFalse(activity.getIsDebug());
        assertEquals(MD5_OF_ACCOUNT, activity.getUdid());
    }

    @Test
    public void udidIsEmptyUntilTheAccountsRequestIsGranted() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        AppActivity activity = Host.start(new FakePlayStore());
        // Without the permission the udid is empty. Once the request is answered with a grant, the
        // same activity reports the account-based udid without restarting.
        assertEquals("", activity.getUdid());

        Host.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(MD5_OF_ACCOUNT, activity.getUdid());
    }

    @Test
    public void udidIsEmptyWithNoGoogleAccount() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // An account of any other type than com.google does not count, so the udid stays empty
        // even with the permission granted.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.example"));
        assertEquals("", Host.start(new FakePlayStore()).getUdid());
    }

    @Test
    public void reachableOnlyWhenTheActiveNetworkIsConnected() {
        AppActivity activity = Host.start(new FakePlayStore());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(activity.getIsReachable());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(activity.getIsReachable());

        // A null active network, meaning no network at all, must read as unreachable rather than
        // fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.getIsReachable());
    }

    @Test
    public void installedAppCheck() {
        AppActivity activity = Host.start(new FakePlayStore());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);

        assertTrue(activity.isInstalledApp("com.example.other"));
        // Only the package installed through the shadow package manager is reported as installed.
        assertFalse(activity.isInstalledApp("com.example.absent"));
    }

    @Test
    public void preventSleepSetsAndClearsKeepScreenOn() {
        AppActivity activity = Host.start(new FakePlayStore());

        activity.setPreventSleep(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.setPreventSleep(false);
        // Turning prevent-sleep off must clear the keep-screen-on flag again, not just stop
        // setting it.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void toastShowsTheTextAtTheBottom() {
        Host.start(new FakePlayStore()).showToastMessage("Saved!");

        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void lowMemoryReachesTheGame() {
        // Low memory on the activity must be forwarded to the game exactly once.
        Host.start(new FakePlayStore()).onLowMemory();

        assertEquals(1, NativeSide.calls("nativeOnLowMemory").size());
    }
}
