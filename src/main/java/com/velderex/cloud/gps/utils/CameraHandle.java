/*
 * Wraps one Android camera behind a SurfaceView preview. initCamera registers surface callbacks
 * that open and configure the camera when the surface appears and release it when the surface
 * goes. takePicture then captures a JPEG either straight to a file in the app's photo folder or
 * into a rotated in-memory Bitmap, which savePicture can write out later. Captures are reported
 * through PreviewCallback. The fields camera, picture, pictureTime and rotation carry state
 * between these calls, so initCamera must run and its surface must be created before a capture
 * does anything.
 */
package com.velderex.cloud.gps.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.velderex.cloud.gps.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CameraHandle {
    
    private static final String TAG = "CameraHandle";
    
    private static final int JPEG_QUALITY = 50;
    
    /**
     * Null until surfaceCreated opens a camera, and null again after surfaceDestroyed or release;
     * every capture and teardown checks it first.
     */
    private Camera camera;
    private boolean isPreview = false;
    private SurfaceHolder surfaceHolder;
    
    private MyApplication app = null;
    private File mPicturePath;
    
    private Bitmap picture;
    private Date pictureTime;
    
    /**
     * Automatic orientation in degrees, set by initCamera only when rotate is not positive;
     * previewPicture falls back to it.
     */
    private int rotation;
    /**
     * Manual rotation in quarter turns: any value above zero overrides automatic orientation, so 1
     * means 90 degrees and 3 means 270.
     */
    private int rotate;
    /**
     * -1 means no facing was requested; otherwise it is compared with Camera.CameraInfo facing
     * values.
     */
    private int facing = -1;
    /**
     * Picture size picked by initPictureSize and passed to CameraInitResult; stays 0 if the camera
     * lists fewer than two sizes.
     */
    private int imageWidth;
    private int imageHeight;
    
    private Activity act;
    
    public CameraHandle(Activity act, int rotate) {
        this.act = act;
        this.app = (MyApplication) act.getApplication();
        this.rotate = rotate;
    }
    
    public CameraHandle(Activity act, int rotate, int facing) {
        this.act = act;
        this.app = (MyApplication) act.getApplication();
        this.rotate = rotate;
        this.facing = facing;
    }
    
    /**
     * Maps the display's Surface rotation constant to degrees; any unmatched value gives 0.
     */
    private int getDisplayRotation() {
        int rotation = act.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return  0;
            case Surface.ROTATION_90:
                return  90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * Combines the sensor's mounting angle with the display rotation to get the preview
     * orientation. Back camera with orientation 90 and display 270: (90 - 270 + 360) % 360 = 180.
     * Front camera with orientation 270 and display 90: (270 + 90) % 360 = 0, then (360 - 0) % 360
     * = 0, the second step undoing the mirror.
     */
    public int getCameraRotation(int cameraId) {
        android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();  
        Camera.getCameraInfo(cameraId, camInfo);  
        int result;  
        int degrees = getDisplayRotation();  
        Log.e(TAG, "display rotation " + degrees);
        Log.e(TAG, "camera rotation " + camInfo.orientation);
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
            result = (camInfo.orientation + degrees) % 360;  
            result = (360 - result) % 360;  // compensate the mirror  
        } else {  // back-facing  
            result = (camInfo.orientation - degrees + 360) % 360;  
        }  
        return result;
    }   
    
    private void initPath() {
        mPicturePath = app.getSavePath("photo");
    }
    
    /**
     * Scans every camera and keeps the last one whose facing matches, so with two matches the
     * higher id wins; returns -1 if none match.
     */
    private int getCameraId(int facing) {
        int defaultId = -1;  
        int mNumberOfCameras = Camera.getNumberOfCameras();  
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();  
        for (int i = 0; i < mNumberOfCameras; i++) {  
            Camera.getCameraInfo(i, cameraInfo);  
            if (cameraInfo.facing == facing) {  
                defaultId = i;  
            }  
        }  
        return defaultId;  
    }
    
    /**
     * Exceptions from Camera.open are printed and swallowed, and the caller sees only null.
     */
    private Camera openCamera(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }
    
    private Camera initCamera() {
        int cameraId = 0;
        Camera oCamera = null;
        // With no facing requested, id 0 is tried first, then id 1. If both fail, null is
        // returned.
        if (facing == -1) {
            Log.i(TAG, "open camera " + cameraId);
            oCamera = openCamera(cameraId);
            if (oCamera == null) {
                cameraId = 1;
                Log.i(TAG, "open camera " + cameraId);
                oCamera = openCamera(cameraId);
            }
        } else {
            cameraId = getCameraId(facing);
            oCamera = openCamera(cameraId);
        }
        
        if (oCamera == null) {
            return null;
        }
        
        Camera.Parameters parameters = oCamera.getParameters();
        
        // Manual rotation: rotate 1 gives 90 degrees for the display, and when a front camera was
        // requested the JPEG rotation is 360 - 90 = 270 to offset its mirroring.
        if (rotate > 0) {
            int rotation = rotate * 90;
            oCamera.setDisplayOrientation(rotation);
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters.setRotation(360 - rotation);
            } else {
                parameters.setRotation(rotation);
            }
        } else {
            // Kept in the field, so an in-memory capture is turned the same way.
            rotation = getCameraRotation(cameraId);
            oCamera.setDisplayOrientation(rotation);
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A result of 0 is skipped, so 360 - rotation never reaches 360.
                if (rotation > 0 && rotation < 360) {
                    parameters.setRotation(360 - rotation);
                }
            } else {
                parameters.setRotation(rotation);
            }
        }
        
        // The parameters are only built up here; they take effect in the single setParameters call
        // below.
        initPictureSize(parameters);
        parameters.setPictureFormat(PixelFormat.JPEG);
		parameters.set("jpeg-quality", JPEG_QUALITY);
        oCamera.setParameters(parameters);
        
        return oCamera;
    }
    
    /**
     * Opening is deferred to surfaceCreated, because preview needs a ready holder. A second call
     * while a camera is open returns at once, and onSuccess fires only when the camera opened.
     */
    public void initCamera(final SurfaceView surfaceView, final CameraInitResult initResult) {
        if (camera != null) {
            Log.i(TAG, "camera is inited");
            return;
        }
        initPath();
        SurfaceHolder sf = surfaceView.getHolder();
        sf.addCallback(new SurfaceHolder.Callback() {
            
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(TAG, "surfaceCreated");
                try {
                    Camera oCamera = initCamera();
                    if (oCamera != null) {
                        // camera is assigned before setPreviewDisplay, so if that call throws,
                        // surfaceDestroyed or release can still free the camera.
                        camera = oCamera;
                        camera.setPreviewDisplay(holder);
                        isPreview = true;
                        camera.startPreview();
                        surfaceHolder = holder;
                        
                        if (initResult != null) {
                            initResult.onSuccess(imageWidth, imageHeight);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged format=" + format + " width=" + width + " height=" + height);
                surfaceHolder = holder;
            }
            
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i(TAG, "surfaceDestroyed");
                if (camera != null) {
                    if (isPreview) {
                        // Clears the preview callback and stops preview before release, then nulls
                        // camera so later calls see no camera.
                        isPreview = false;
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                    }
                    camera.release();
                    camera = null;
                }
                surfaceHolder = null;
            }
        });
    }
    
    /**
     * Takes the first supported size whose width and height both fit within the configured square
     * limit. With a limit of 1280 and sizes 4000x3000, 1920x1080 and 1280x720 in that order,
     * 1280x720 is chosen. If none fit, the limit itself is set as both width and height.
     */
    private void initPictureSize(Camera.Parameters parameters) {
        List<Size> sizeList = parameters.getSupportedPictureSizes();
        
        int previewWidth,previewHeight;
        previewWidth = previewHeight = app.getProps().getCameraSize();
        
        // With one or no listed size, no picture size is set and imageWidth and imageHeight are
        // left unchanged.
        if (sizeList.size() > 1) {
            Iterator<Size> itor = sizeList.iterator();
            while (itor.hasNext()) {
                Size cur = itor.next();
                if (cur.width <= previewWidth && cur.height <= previewHeight) {
                    previewWidth = cur.width;
                    previewHeight = cur.height;
                    break;
                }
            }
            parameters.setPictureSize(previewWidth, previewHeight);
            
            imageWidth = previewWidth;
            imageHeight = previewHeight;
        }
    }
    
    /**
     * Decodes the JPEG and turns it by rotate * 90 when manual rotation is set, else by the
     * automatic angle; a 90-degree turn makes a 640x480 bitmap 480x640. The result replaces
     * picture for savePicture and getPicture.
     */
    private void previewPicture(byte[] data, PreviewCallback preview, Date pictureTime) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        int rotation = this.rotation;

        if (rotate > 0) {
            rotation = rotate * 90;
        }

        if (rotation > 0) {
            Matrix m = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            m.setRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        }

        picture = bitmap;

        if (preview != null) {
            preview.onPreview(bitmap, pictureTime);
        }
    }
    
    /**
     * Writes the in-memory picture at JPEG quality 100 as the capture time in milliseconds plus
     * .jpg in the photo folder. Returns the absolute path, or null if no picture exists or writing
     * fails.
     */
    public String savePicture() {
        String s = null;
        if (picture != null) {
            String fileName = pictureTime.getTime() + ".jpg"; 
            File pictureFile = new File(mPicturePath, fileName);
            
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    picture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } finally {
                    fos.close();
                }
                Log.e(TAG, "=====照片保存完成=====" + fileName);
                s = pictureFile.getAbsolutePath();
            } catch (Exception error) {
                 error.printStackTrace();
            }
        }
        return s;
    }
    
    /**
     * Stamps pictureTime, which later names the file, before capture. With saveFile the JPEG bytes
     * go to disk unchanged, so any rotation comes from the parameters set in initCamera; otherwise
     * they are decoded into a Bitmap. Does nothing when no camera is open.
     */
    public void takePicture(final PreviewCallback preview, boolean saveFile) {
        if (camera != null) {
            pictureTime = new Date();
            if (saveFile) {
                camera.takePicture(null, null, null, new PictureCallback() {
                    
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        saveJPEG(data, preview, pictureTime);
                        
                        // Preview stops after takePicture, so it is restarted here to keep the
                        // viewfinder live.
                        camera.startPreview();
                    }
                });
            } else {
                // In the three-argument form the third callback receives the JPEG data, and
                // preview is not restarted on this path.
                camera.takePicture(null, null, new PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        previewPicture(data, preview, pictureTime);
                    }
                });
            }
        }
    }
    
    /**
     * Any write error is only printed, and then the callback is not called.
     */
    private void saveJPEG(byte[] data, PreviewCallback preview, Date pictureTime) {
        String fileName = pictureTime.getTime() + ".jpg"; 
        File pictureFile = new File(mPicturePath, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            
            String imageName = pictureFile.getAbsolutePath();
            if (preview != null) {
                preview.onPreview(imageName, pictureTime);
            }
        } catch (Exception error) {
             error.printStackTrace();
        }
    }
    
    /**
     * Same as takePicture(preview, false).
     */
    public void cameraPhoto(TextView timeTextView, final PreviewCallback preview) {
        takePicture(preview, false);
    }

    public Bitmap getPicture() {
        return picture;
    }

    public Date getPictureTime() {
        return pictureTime;
    }

    /**
     * Same teardown as surfaceDestroyed, but surfaceHolder stays set; a second call finds camera
     * null and does nothing.
     */
    public void release() {
        if (camera != null) {
            isPreview = false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * In-memory captures call the Bitmap form; captures saved with saveFile call the path form.
     */
    public interface PreviewCallback {

        void onPreview(Bitmap bitmap, Date pictureTime);
        void onPreview(String imagePath, Date pictureTime);
    }
    
    public interface CameraInitResult {
        void onSuccess(int imageWidth, int imageHeight);
    }
}
