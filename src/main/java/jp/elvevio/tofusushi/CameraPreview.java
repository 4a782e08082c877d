package jp.elvevio.tofusushi;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the set camera's preview on this view's surface. stopPreview also releases the camera, so
 * that a camera can be opened again afterwards.
 */
public class CameraPreview
extends SurfaceView
implements SurfaceHolder.Callback
{
    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public void startPreview() {
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        }
        catch (IOException e) {
            DEBUG.LOG.e(e.getMessage());
        }
    }

    public void stopPreview() {
        if (mCamera == null) return;
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The preview may have been asked for before the surface existed.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
