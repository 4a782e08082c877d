/*
 * Robolectric tests that drive AppActivity's camera screen, a CameraView added as a direct child
 * of the activity's content frame, by clicking its buttons. Each test then reads what the activity
 * reported through NativeSide's recorded "nativeDidTakenPhoto" calls, whose three arguments are
 * the byte count, the PNG bytes and the mask number. Host sets up the device and also clears
 * earlier NativeSide calls, so indexes into photos() count from that setup. The permission tests
 * answer the system's permission screen through Host and follow the dialogs the activity shows
 * after each refusal, up to the app settings screen.
 */
package jp.elvevio.tofusushi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

import host.FakePlayStore;
import host.NativeSide;

/**
 * Native graphics mode makes BitmapFactory decode the PNG into real pixels, so getPixel reads
 * actual alpha and colour values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * The application context, used for the package manager, string resources and shared
     * preferences that the activity reads and writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Granting CAMERA before launch lets launchCamera open the camera at once;
     * refusedTwiceOffersTheAppSettings leaves it ungranted and so goes through the permission
     * screen instead.
     */
    private AppActivity startWithCameraGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Host.start(new FakePlayStore());
    }

    /**
     * Returns null once the camera screen has been closed, which the tests use to check that it
     * was removed; finding two CameraView children fails the test, so a repeated launchCamera must
     * not stack a second screen.
     */
    private static CameraView cameraView(AppActivity activity) {
        ViewGroup frame = (ViewGroup) shadowOf(activity).getContentView();
        CameraView found = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof CameraView) {
                assertNull("a second camera view", found);
                found = (CameraView) frame.getChildAt(i);
            }
        }
        return found;
    }

    /**
     * Idling the main looper runs whatever the click posted, such as building the photo or
     * removing the view, before the test asserts.
     */
    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls accumulate until NativeSide.clear, so index 0 is the first photo since the device was
     * set up.
     */
    private static List<NativeSide.Call> photos() {
        shadowOf(Looper.getMainLooper()).idle();
        return NativeSide.calls("nativeDidTakenPhoto");
    }

    /**
     * A closed camera is reported as a photo call with a zero length, an empty byte array and mask
     * number zero.
     */
    private static void assertClosedWithoutPhoto(NativeSide.Call photo) {
        assertEquals(0, photo.args[0]);
        assertEquals(0, ((byte[]) photo.args[1]).length);
        assertEquals(0, photo.args[2]);
    }

    /** Takes a photo with the given mask and gives what the game received, decoded. */
    private static Bitmap photoWithMask(AppActivity activity, int maskButtonId) {
        CameraView view = cameraView(activity);
        click(view, maskButtonId);
        click(view, R.id.shutter_button);
        click(view, R.id.check_button);
        // Reads the first recorded call, so a second use in the same test needs NativeSide.clear
        // first, as photoFillsTheMaskWhateverItsShape does.
        byte[] png = (byte[]) photos().get(0).args[1];
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void maskedPhotoReachesTheGameWithItsMaskNumber() {
        AppActivity activity = startWithCameraGranted();
        assertTrue(activity.checkCameraHardware());

        activity.launchCamera();
        CameraView view = cameraView(activity);
        click(view, R.id.mask_button3);
        click(view, R.id.shutter_button);
        // The shutter switches to the confirmation view; the photo reaches the game only after the
        // check button.
        assertEquals(View.VISIBLE, view.findViewById(R.id.confirmation_view).getVisibility());
        click(view, R.id.check_button);

        NativeSide.Call photo = photos().get(0);
        byte[] png = (byte[]) photo.args[1];
        // The first argument equals the array length, and the bytes start with the PNG signature,
        // 0x89 followed by "PNG".
        assertEquals(png.length, photo.args[0]);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(3, photo.args[2]);
        Bitmap masked = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Pixel (5, 5) near the corner lies outside the mask and is fully transparent, while the
        // centre is opaque picture content with green above 100 and red below 50.
        assertEquals(0, Color.alpha(masked.getPixel(5, 5)));
        int centre = masked.getPixel(100, 100);
        assertEquals(255, Color.alpha(centre));
        assertTrue(Color.green(centre) > 100 && Color.red(centre) < 50);
        assertNull(cameraView(activity));

        // checkCameraHardware follows the FEATURE_CAMERA_ANY system feature, so switching that off
        // turns the result false.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertFalse(activity.checkCameraHardware());
    }

    @Test
    public void closeAndPauseCloseTheCameraWithAnEmptyPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.installDevice(new FakePlayStore());
        // The controller is kept, unlike in Host.start, so the activity can be paused later; the
        // second launchCamera must still leave a single camera view.
        ActivityController<AppActivity> controller = Host.launch();
        AppActivity activity = controller.get();

        activity.launchCamera();
        activity.launchCamera();
        click(cameraView(activity), R.id.close_button);
        assertClosedWithoutPhoto(photos().get(0));
        assertNull(cameraView(activity));

        activity.launchCamera();
        // Pausing with the camera open closes it the same way, giving the second empty photo call.
        controller.pause();
        assertClosedWithoutPhoto(photos().get(1));
        assertNull(cameraView(activity));
    }

    @Test
    public void cancelOnTheConfirmationGoesBackToShootingWithACamera() {
        AppActivity activity = startWithCameraGranted();
        activity.launchCamera();
        CameraView view = cameraView(activity);
        click(view, R.id.shutter_button);

        // Cancel discards the shot and shows the shooting view again; the next shutter press
        // reaching the confirmation view shows the camera still works.
        click(view, R.id.cancel_button);
        assertEquals(View.VISIBLE, view.findViewById(R.id.shooting_view).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.confirmation_view).getVisibility());

        click(view, R.id.shutter_button);
        assertEquals(View.VISIBLE, view.findViewById(R.id.confirmation_view).getVisibility());
    }

    @Test
    public void switchTogglesFrontAndBackOnlyWithTwoCameras() {
        AppActivity activity = startWithCameraGranted();
        activity.launchCamera();
        // Host.installDevice adds a back camera as id 0 and a front one as id 1, and the camera
        // screen opens id 1 first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(cameraView(activity), R.id.switcher_button);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(cameraView(activity), R.id.switcher_button);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(cameraView(activity), R.id.close_button);

        // Here the device has only the back camera when the screen opens; the front camera added
        // afterwards is not used, so the switch leaves id 0 as the last opened camera.
        ShadowCamera.clearCameraInfo();
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        activity.launchCamera();
        Host.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        click(cameraView(activity), R.id.switcher_button);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void photoFillsTheMaskWhateverItsShape() {
        AppActivity activity = startWithCameraGranted();
        // The picture sizes below are set on camera 1, the front camera that the screen opens
        // first.
        Camera front = Camera.open(1);

        // Narrower than the view: scaled to the view's width, it still covers the mask's sides.
        front.getParameters().setPictureSize(300, 1600);
        activity.launchCamera();
        assertEquals(255, Color.alpha(photoWithMask(activity, R.id.mask_button2).getPixel(15, 100)));

        // Wider than the view: scaled to the view's height, it still covers the mask's top.
        NativeSide.clear();
        front.getParameters().setPictureSize(1600, 600);
        activity.launchCamera();
        assertEquals(255, Color.alpha(photoWithMask(activity, R.id.mask_button2).getPixel(100, 15)));
    }

    @Test
    public void refusedTwiceOffersTheAppSettings() {
        AppActivity activity = Host.start(new FakePlayStore());
        // Answers the permission request the activity makes while launching, before the camera
        // asks for anything.
        Host.answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        activity.launchCamera();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, first.requestedPermissions[0]);

        // The second refusal closes the camera with an empty photo and shows an explanation whose
        // negative button is hidden, so its only choice asks for CAMERA again.
        Host.answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        assertClosedWithoutPhoto(photos().get(0));
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.CAMERA_PERMISSION_DESCRIPTION), shadowOf(explanation).getTitle());
        assertEquals(View.GONE, explanation.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(explanation.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        // A new request object shows that the positive button asked again rather than leaving the
        // first request in place.
        assertNotSame(first, second);
        assertEquals(Manifest.permission.CAMERA, second.requestedPermissions[0]);

        // A refusal after the explanation brings a dialog with a Cancel button, whose positive
        // button opens this package's details screen in the system settings.
        Host.answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.CAMERA_PERMISSION_REQUIRED), shadowOf(settings).getTitle());
        assertEquals(app.getString(R.string.CANCEL_BUTTON), settings.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals(Uri.parse("package:jp.elvevio.tofusushi"), details.getData());
        assertEquals(3, photos().size());
    }

    @Test
    public void onceTheRationaleWasShownARefusalIsExplainedWithoutAskingAfterARestart() {
        Host.installDevice(new FakePlayStore());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<AppActivity> controller = Host.launch();
        // Answers the launch request first, so the next request on this activity is the one
        // launchCamera makes for CAMERA.
        Host.answerPermissionRequest(controller.get(), PackageManager.PERMISSION_DENIED);
        controller.get().launchCamera();
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Destroying the activity and launching a new one keeps shared preferences, and those
        // carry the state across the restart.
        controller.pause().stop().destroy();

        // With the system's rationale flag now false, only the saved preference tells the
        // restarted activity that the explanation was already shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        AppActivity restarted = Host.launch().get();
        restarted.launchCamera();

        // The last request is still the one the restarted activity made at launch, for
        // GET_ACCOUNTS, so launchCamera asked for nothing and showed the explanation dialog
        // instead.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(restarted).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(app.getString(R.string.CAMERA_PERMISSION_DESCRIPTION),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(app.getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                .getBoolean("Key_IsShowRequestPermissionRationaleDone", false));
    }

    /**
     * Like the other click, but for a view already in hand, here dialog buttons that are not
     * looked up by id.
     */
    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
