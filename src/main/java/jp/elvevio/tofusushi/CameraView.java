/*
 * A FrameLayout that puts a camera preview under an inflated layout with two overlay screens. The
 * shooting screen has mask choice, shutter, focus area and camera switcher. The confirmation
 * screen shows the captured photo clipped to the chosen mask shape. The constructor builds the
 * views and calls showShootingView, which opens a camera and draws the darkened mask overlay. The
 * shutter passes this object as the JPEG callback, and onPictureTaken scales the image and
 * switches to confirmation. There, the check button hands PNG bytes and the mask number to the
 * activity, and cancel returns to shooting. mCamera, mPhotoBitmap and mSelectedMaskIndex are
 * shared across these steps.
 */
package jp.elvevio.tofusushi;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Camera;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CameraView
extends FrameLayout
implements Camera.PictureCallback
{
    private AppActivity             mActivity                           = null;
    private FrameLayout             mShootingView                       = null;
    private FrameLayout             mConfirmationView                   = null;
    private ImageView               mMaskImageView                      = null;
    private ImageView               mMaskOLImageView                    = null;
    private ImageView               mMaskPhotoImageView                 = null;
    private ImageView               mMaskPhotoOLImageView               = null;
    private Camera                  mCamera                             = null;
    private CameraPreview           mPreview                            = null;
    /**
     * Evaluated once when the view is constructed; switchCamera does nothing while it is false.
     */
    private boolean                 mHasMultipleCameras                 = (Camera.getNumberOfCameras() > 1);
    /**
     * The facing to open next; initCamera overwrites it with the facing of the camera actually
     * opened, which can differ from the one requested.
     */
    private int                     mCurrentCameraFacingType            = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Holds the scaled capture after onPictureTaken, then is replaced by the mask-clipped version
     * in updateMaskedPhotoView; the check button compresses whatever it holds at that moment.
     */
    private Bitmap                  mPhotoBitmap                        = null;
    /**
     * Index into both resource arrays below, kept within their bounds by the range checks, and
     * reported to the activity as a 1-based number.
     */
    private int                     mSelectedMaskIndex                  = 0;
    /**
     * Mask shapes whose opaque pixels define the visible area; entry i pairs with entry i of
     * mMaskOLResourceIds and with radio button i+1.
     */
    private final int[]             mMaskResourceIds                    = new int[]
    {
        R.drawable.camera_shape1            ,
        R.drawable.camera_shape2            ,
        R.drawable.camera_shape3            ,
        R.drawable.camera_shape4
    };
    /**
     * Outline images for each mask, set as the background of the two overlay image views.
     */
    private final int[]             mMaskOLResourceIds                  = new int[]
    {
        R.drawable.camera_shape1_ol         ,
        R.drawable.camera_shape2_ol         ,
        R.drawable.camera_shape3_ol         ,
        R.drawable.camera_shape4_ol
    };

    /**
     * Shared by all four mask radio buttons: maps the clicked button to an index and leaves -1
     * when it is not checked, so the update method rejects it; unknown ids return without any
     * update.
     */
    private View.OnClickListener    onRadioButtonClicked                =
    new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RadioButton rb  = (RadioButton) view;
            boolean     _checked    = rb.isChecked();
            int         _maskIndex  = -1;
            switch (view.getId()) {
                case R.id.mask_button1:
                    if (_checked) _maskIndex = 0;
                    break;
                case R.id.mask_button2:
                    if (_checked) _maskIndex = 1;
                    break;
                case R.id.mask_button3:
                    if (_checked) _maskIndex = 2;
                    break;
                case R.id.mask_button4:
                    if (_checked) _maskIndex = 3;
                    break;
                default:
                    return;
            }
            updateMaskImageViewWithMaskIndex(_maskIndex);
        }
    };

    /**
     * The views must exist before showShootingView, because that call opens the camera through the
     * preview and draws the mask overlay.
     */
    public CameraView(AppActivity activity) {
        super(activity);

        mActivity = activity;
        initView();
        showShootingView();
    }

    /**
     * Removing the preview and clearing the field makes every later step guarded by mPreview skip
     * camera work.
     */
    public void destroy() {
        if (mPreview != null) {
            this.removeView(mPreview);
            mPreview = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        View              _contentView =
            mActivity.getWindow().findViewById(android.R.id.content);
        int               _vw = _contentView.getWidth();
        int               _vh = _contentView.getHeight();
        Bitmap            _bitmap     = BitmapFactory.decodeByteArray(data, 0, data.length, null);
        float             _view_asp   = (float) _vw / _vh;
        float             _bitmap_asp = (float) _bitmap.getWidth() / _bitmap.getHeight();
        if (_view_asp >= _bitmap_asp) {
            _vh = (int) ((float) _vw / _bitmap.getWidth() * _bitmap.getHeight());
        } else {
            _vw = (int) ((float) _vh / _bitmap.getHeight() * _bitmap.getWidth());
        }
        // If scaling throws, mPhotoBitmap keeps its previous value and the confirmation screen
        // still opens.
        try {
            mPhotoBitmap = Bitmap.createScaledBitmap(_bitmap, _vw, _vh, false);
        }
        catch (IllegalArgumentException e) {
            DEBUG.LOG.e(e.getMessage());
        }
        showConfirmationView();
    }


    /**
     * Disables the shooting controls so taps during confirmation do nothing, then shows the
     * clipped photo and stops the preview. Clearing mCamera makes the shutter and focus handlers
     * return early until the camera is reopened.
     */
    public void showConfirmationView() {
        if (mShootingView != null) {
            setViewGroupChildrenEnabled(mShootingView, false);
            mShootingView.setVisibility(View.INVISIBLE);
        }
        if (mConfirmationView != null) {
            setViewGroupChildrenEnabled(mConfirmationView, true);
            mConfirmationView.setVisibility(View.VISIBLE);
            updateMaskedPhotoView(mPhotoBitmap);
        }
        if (mPreview != null) {
            mPreview.setVisibility(View.INVISIBLE);
            mPreview.stopPreview();
            mCamera = null;
        }
    }

    /**
     * Re-enables the controls the shutter disabled, reopens the camera with the last facing, and
     * redraws the overlay for the current mask.
     */
    public void showShootingView() {
        if (mConfirmationView != null) {
            setViewGroupChildrenEnabled(mConfirmationView, false);
            mConfirmationView.setVisibility(View.INVISIBLE);
        }
        if (mShootingView != null) {
            setViewGroupChildrenEnabled(mShootingView, true);
            mShootingView.setVisibility(View.VISIBLE);
        }
        if (mPreview != null) {
            mPreview.setVisibility(View.VISIBLE);
            refreshCameraWithCameraFacingType(mCurrentCameraFacingType);
        }
        updateMaskImageViewWithMaskIndex(mSelectedMaskIndex);
    }

    /**
     * Recurses so nested groups are covered; vg itself keeps its enabled state and only its
     * descendants change.
     */
    private void setViewGroupChildrenEnabled(ViewGroup vg, boolean enabled) {
        if (vg == null) return;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if(v instanceof ViewGroup){
                setViewGroupChildrenEnabled((ViewGroup) v, enabled);
            }
            v.setEnabled(enabled);
        }
    }

    /**
     * Opens the first camera whose facing matches, falling back to id 0 when none does. The opened
     * id's facing is then stored: with a single back camera, a request for front opens the back
     * camera and mCurrentCameraFacingType becomes back.
     */
    private void initCamera(int facingType) {
        Camera.CameraInfo _info = new Camera.CameraInfo();
        int               _id   = 0;
        for (int _i = 0; _i < Camera.getNumberOfCameras(); _i++) {
            Camera.getCameraInfo(_i, _info);
            DEBUG.LOG.i("CameraInfo id=" + _i + ": facing=" + _info.facing + ", orientation=" + _info.orientation);
            if (_info.facing == facingType) {
                _id = _i;
                break;
            }
        }
        // On failure mCamera stays null, because the caller cleared it, and the shutter and focus
        // handlers check for that.
        try {
            mCamera = Camera.open(_id);
        }
        catch (Exception e) {
            DEBUG.LOG.e(e.getMessage());
        }
        Camera.getCameraInfo(_id, _info);
        mCurrentCameraFacingType = _info.facing;
    }

    private void initView() {
        // Added before the layout is inflated into this frame, so the inflated overlays stack
        // above the preview.
        mPreview = new CameraPreview(mActivity, mCamera);
        mPreview.setZOrderMediaOverlay(true);
        this.addView(mPreview);

        View.inflate(mActivity, R.layout.camera_view, this);
        mShootingView = findViewById(R.id.shooting_view);
        mConfirmationView = findViewById(R.id.confirmation_view);

        // Tapping this area only starts autofocus without a callback; it takes no picture.
        findViewById(R.id.touch_capture_button).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoFocus(null);
            }
        });

        mMaskImageView = findViewById(R.id.mask_image_view);
        mMaskOLImageView = findViewById(R.id.mask_ol_image_view);

        findViewById(R.id.shutter_button).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCamera == null) return;
                // Controls are disabled before capture so repeated taps cannot start a second
                // capture; showShootingView re-enables them.
                setViewGroupChildrenEnabled(mShootingView, false);
                mCamera.takePicture(null, null, CameraView.this);
            }
        });

        final ImageButton     switcher_button =
            findViewById(R.id.switcher_button);
        switcher_button.setVisibility(View.INVISIBLE);
        // Runs after layout so the width is known. The button stays hidden until its top and right
        // margins are set to 18% of its width, e.g. 100 px wide gives 18 px.
        switcher_button.post(new Runnable() {
            public void run() {
                int _margin = (int) (switcher_button.getWidth() * 0.18);
                FrameLayout.LayoutParams  _params =
                    (FrameLayout.LayoutParams) (switcher_button.getLayoutParams());
                _params.setMargins(0, _margin, _margin, 0);
                switcher_button.setLayoutParams(_params);
                switcher_button.setVisibility(View.VISIBLE);
            }
        });
        switcher_button.setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });

        WindowManager     manager = mActivity.getWindowManager();
        final Display     display = manager.getDefaultDisplay();

        final ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivity != null) {
                    mActivity.closeCamera();
                }
            }
        });

        final int[]   rbIds = new int[]
        {
            R.id.mask_button1,
            R.id.mask_button2,
            R.id.mask_button3,
            R.id.mask_button4
        };

        for (int _id : rbIds) {
            RadioButton rb = findViewById(_id);
            rb.setOnClickListener(onRadioButtonClicked);
        }

        final LinearLayout  maskButtonFrame =
            findViewById(R.id.mask_button_frame);
        final ArrayList<RadioButton>  maskButtons = new ArrayList<RadioButton>();
        for (int _id : rbIds) {
            maskButtons.add(findViewById(_id));
        }

        maskButtonFrame.setVisibility(View.INVISIBLE);
        // Deferred until after layout so measured sizes are real. With display 1920, close button
        // 120 and frame 600, the gap is (1920 - 720) / 3 = 400, used as the close button's top
        // margin and the frame's bottom margin. Four buttons of 100 in that frame get (600 - 400)
        // / 5 = 40 above each. Both views stay hidden until placed.
        maskButtonFrame.post(new Runnable() {
            public void run() {
                int _frameWidth = maskButtonFrame.getWidth();
                int _frameHeight = maskButtonFrame.getHeight();
                int _buttonHeight = maskButtons.get(0).getHeight();
                int _closeWidth = closeButton.getWidth();
                int _closeHeight = closeButton.getHeight();
                int _displayHeight = display.getHeight();
                int _gap = (_displayHeight - (_closeHeight + _frameHeight)) / 3;

                // Centres the close button horizontally against the frame's width.
                int _closeLeft = (_frameWidth - _closeWidth) / 2;
                int _buttonTop = (_frameHeight - (_buttonHeight * 4)) / 5;

                FrameLayout.LayoutParams  _closeParams =
                    (FrameLayout.LayoutParams) (closeButton.getLayoutParams());
                _closeParams.setMargins(_closeLeft, _gap, 0, 0);
                closeButton.setLayoutParams(_closeParams);
                closeButton.setVisibility(View.VISIBLE);

                for (RadioButton _button : maskButtons) {
                    LinearLayout.LayoutParams  _buttonParams =
                        (LinearLayout.LayoutParams) (_button.getLayoutParams());
                    _buttonParams.setMargins(0, _buttonTop, 0, 0);
                    _button.setLayoutParams(_buttonParams);
                }

                FrameLayout.LayoutParams  _maskParams =
                    (FrameLayout.LayoutParams) (maskButtonFrame.getLayoutParams());
                _maskParams.setMargins(0, 0, 0, _gap);
                maskButtonFrame.setLayoutParams(_maskParams);

                maskButtonFrame.setVisibility(View.VISIBLE);
            }
        });

        mMaskPhotoImageView = findViewById(R.id.mask_photo_image_view);
        mMaskPhotoOLImageView = findViewById(R.id.mask_photo_ol_image_view);

        findViewById(R.id.check_button).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivity != null) {
                    // PNG is lossless, so quality 0 is ignored. The bytes hold the clipped photo,
                    // and the mask index becomes 1-based, e.g. index 2 is sent as 3.
                    ByteArrayOutputStream _stream = new ByteArrayOutputStream();
                    mPhotoBitmap.compress(Bitmap.CompressFormat.PNG, 0, _stream);
                    byte[]  _data = _stream.toByteArray();
                    int     _maskNumber = mSelectedMaskIndex + 1;
                    mActivity.onPictureTaken(_data, _maskNumber);
                }
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShootingView();
                mPreview.startPreview();
            }
        });
    }

    /**
     * Draws the shooting overlay: a content-sized bitmap filled with black at alpha 127, with the
     * scaled mask erased from it so a clear hole of the mask's shape sits centred on screen.
     * Out-of-range indices, including -1 from an unchecked button, are ignored before the
     * selection changes.
     */
    private void updateMaskImageViewWithMaskIndex(int maskIndex) {
        if (mMaskImageView == null || mMaskOLImageView == null) return;
        if (maskIndex < 0 || maskIndex > mMaskResourceIds.length - 1) return;
        mSelectedMaskIndex = maskIndex;

        View              _contentView =
            mActivity.getWindow().findViewById(android.R.id.content);
        int               _vw = _contentView.getWidth();
        int               _vh = _contentView.getHeight();
        int               _maskResId = mMaskResourceIds[mSelectedMaskIndex];
        int               _maskOLResId = mMaskOLResourceIds[mSelectedMaskIndex];
        Bitmap            _frameBitmap = BitmapFactory.decodeResource(getResources(), _maskResId);
        TypedValue        tv = new TypedValue();
        // The scale is a dimension resource read as a raw float and applied to both sides of the
        // decoded mask.
        getResources().getValue(R.dimen.camera_mask_scale, tv, true);
        float _scale = tv.getFloat();
        Bitmap            _bitmap = Bitmap.createScaledBitmap(_frameBitmap,
                                        (int) (_frameBitmap.getWidth() * _scale),
                                        (int) (_frameBitmap.getHeight() * _scale),
                                        false);
        Bitmap            _resultBitmap =
            Bitmap.createBitmap(_vw, _vh,
                                Bitmap.Config.ARGB_8888);
        Canvas            _canvas = new Canvas(_resultBitmap);
        Paint             _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // DST_OUT keeps the dark fill only where the mask is transparent, so opaque mask pixels
        // cut through to the preview.
        _paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        _canvas.drawARGB(127, 0, 0, 0);
        _canvas.drawBitmap(_bitmap,
                            (_resultBitmap.getWidth() - _bitmap.getWidth()) / 2,
                            (_resultBitmap.getHeight() - _bitmap.getHeight()) / 2,
                            _paint);

        _paint.setXfermode(null);

        mMaskImageView.setImageBitmap(_resultBitmap);
        // CENTER shows the bitmap at its own size without rescaling, matching the content-sized
        // canvas.
        mMaskImageView.setScaleType(ImageView.ScaleType.CENTER);

        mMaskOLImageView.setBackgroundResource(_maskOLResId);
    }

    private void switchCamera() {
        if (mHasMultipleCameras == false || mPreview == null) return;

        // Toggles front and back; which camera actually opens depends on initCamera's fallback.
        int facingType = (mCurrentCameraFacingType == Camera.CameraInfo.CAMERA_FACING_FRONT) ?
                            Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        refreshCameraWithCameraFacingType(facingType);
    }

    /**
     * Stops the preview and drops the old reference before opening another camera, then hands the
     * new one, possibly null, to the preview and restarts it.
     */
    private void refreshCameraWithCameraFacingType(int facingType) {
        if (mPreview == null) return;
        mPreview.stopPreview();
        mCamera = null;
        initCamera(facingType);
        mPreview.setCamera(mCamera);
        mPreview.startPreview();
    }

    @SuppressWarnings("deprecation")
    private boolean hasFeatureAutoFocus() {
        if (mActivity == null) return false;
        return mActivity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    private void autoFocus(Camera.AutoFocusCallback cb) {
        if (mCamera == null) return;
        if (hasFeatureAutoFocus()) {
            // Cancels any focus in progress before starting a new one.
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(cb);
        }
    }

    /**
     * The result is mask-sized; the photo is drawn centred on it, so negative offsets crop a
     * larger photo. DST_IN then keeps photo pixels only where the mask is opaque. The result
     * replaces mPhotoBitmap, so the check button sends the clipped image.
     */
    private void updateMaskedPhotoView(Bitmap photo) {
        if (photo == null) return;
        if (mMaskPhotoImageView == null || mMaskPhotoOLImageView == null) return;
        if (mSelectedMaskIndex < 0 || mSelectedMaskIndex > mMaskResourceIds.length - 1) return;

        int               _maskResId = mMaskResourceIds[mSelectedMaskIndex];
        int               _maskOLResId = mMaskOLResourceIds[mSelectedMaskIndex];
        Bitmap            _frameBitmap = BitmapFactory.decodeResource(getResources(), _maskResId);
        TypedValue        tv = new TypedValue();
        getResources().getValue(R.dimen.camera_mask_scale, tv, true);
        float _scale = tv.getFloat();
        Bitmap            _bitmap = Bitmap.createScaledBitmap(_frameBitmap,
                                        (int) (_frameBitmap.getWidth() * _scale),
                                        (int) (_frameBitmap.getHeight() * _scale),
                                        false);
        Bitmap            _resultBitmap =
            Bitmap.createBitmap(_bitmap.getWidth(), _bitmap.getHeight(),
                                Bitmap.Config.ARGB_8888);
        Canvas            _canvas = new Canvas(_resultBitmap);
        Paint             _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        _paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        _canvas.drawBitmap(photo,
                            (_resultBitmap.getWidth() - photo.getWidth()) / 2,
                            (_resultBitmap.getHeight() - photo.getHeight()) / 2,
                            null);
        _canvas.drawBitmap(_bitmap, 0, 0, _paint);

        _paint.setXfermode(null);

        mMaskPhotoImageView.setImageBitmap(_resultBitmap);
        mMaskPhotoImageView.setScaleType(ImageView.ScaleType.CENTER);

        mMaskPhotoOLImageView.setBackgroundResource(_maskOLResId);

        mPhotoBitmap = _resultBitmap;
    }
}
