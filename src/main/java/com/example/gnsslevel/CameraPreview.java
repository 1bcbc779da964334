/*
 * Shows the live preview of a Camera object supplied by the caller on this SurfaceView. The view
 * registers itself as its holder's callback. surfaceCreated and surfaceChanged each bind the
 * camera to the holder and start the preview, each at most once through its own flag.
 * surfaceDestroyed does nothing, so the preview is not stopped here.
 */
package com.example.gnsslevel;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.gnsslevel.Util.LogUtil;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "main";

    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Set after the first surfaceCreated call even when binding failed, so later calls never
     * retry.
     */
    private boolean gHasCreated;
    private boolean gHasChanged;
    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;

        mHolder = getHolder();
        mHolder.addCallback(this);

        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        LogUtil.i("camera_info", "set camera");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if(gHasCreated) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            LogUtil.i("camera_info", "create surface start preview");
        } catch (IOException e) {
            LogUtil.i("camera_info", "preview error: " + e.getMessage());
        }
        gHasCreated = true;
    }



    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }
        // Runs once per view lifetime; a later size or format change leaves the preview as it was
        // started.
        if(gHasChanged) return;

        // start preview only once
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            LogUtil.i("camera_info", "start preview");
        } catch (Exception e){
            LogUtil.i("camera_info", "start preview error");
        }
        gHasChanged = true;
    }



}
