package jp.elvevio.tofusushi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.FakePlayStore;
import host.NativeSide;

/**
 * The host's part: puts the stand-ins where a device holds them, starts the app as Android does,
 * and plays the store's purchase screen.
 */
final class Host {

    static final FakePlayStore.Product[] CATALOGUE = {
        new FakePlayStore.Product("sushi_pack_1", "inapp", "¥120"),
        new FakePlayStore.Product("sushi_pack_2", "inapp", "¥360"),
        new FakePlayStore.Product("manabipack2_subscription_1", "subs", "¥480"),
    };

    /** The store's billing service bound to its action, and a back and a front camera. */
    static void installDevice(FakePlayStore store) {
        NativeSide.clear();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(FakePlayStore.COMPONENT, store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static ActivityController<AppActivity> launch() {
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    static AppActivity start(FakePlayStore store) {
        installDevice(store);
        return launch().get();
    }

    /** The system's permission screen answers the activity's oldest open request with result for each permission. */
    static void answerPermissionRequest(Activity activity, int result) {
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = screen.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Runs the UI thread's queue until condition holds, while background work goes on. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** The store's purchase screen answers the activity's last purchase request; returns that request's code. */
    static int playPurchaseScreen(AppActivity activity, FakePlayStore store) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Instrumentation.ActivityResult answer = store.answerPurchaseScreen(screen);
        shadowOf(activity).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
        return request.requestCode;
    }
}
