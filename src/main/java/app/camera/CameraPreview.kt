/*
 * Shows the back camera's live image on a SurfaceView and keeps the camera's display and picture
 * rotation in step with the screen. The constructor opens the camera and registers for surface
 * callbacks. surfaceCreated starts the preview, and surfaceChanged stops it, reapplies rotation
 * and focus, and starts it again. camera stays null when opening fails, and the methods here skip
 * camera calls while it is null.
 */
package app.camera

import android.content.Context
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import timber.log.Timber
import java.io.IOException

class CameraPreview(context: Context?) : SurfaceView(context), SurfaceHolder.Callback {

    var camera: Camera? = null
    val surfaceHolder: SurfaceHolder

    init {
        openCamera()

        surfaceHolder = getHolder()
        surfaceHolder.addCallback(this)
    }

    /**
     * Any camera already held is released first so the new open isn't refused; on failure the
     * exception is printed and camera is left null.
     */
    fun openCamera() {
        try {
            if(camera != null) {
                camera?.release();
                camera = null;
            }

            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateCameraRotation() {
        val camInfo = Camera.CameraInfo()
        var surfaceRotation = 0
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camInfo)
        val rotationService = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        when (rotationService.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> surfaceRotation = 0
            Surface.ROTATION_90 -> surfaceRotation = 90
            Surface.ROTATION_180 -> surfaceRotation = 180
            Surface.ROTATION_270 -> surfaceRotation = 270
        }

        // For a back camera the display rotation is subtracted from the sensor mount angle, so
        // mount 90 with ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A front camera adds the two
        // and then mirrors the result.
        var result: Int
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + surfaceRotation) % 360
            result = (360 - result) % 360
        } else {
            result = (camInfo.orientation - surfaceRotation + 360) % 360
        }

        val camParams = camera?.parameters
        if(camParams != null) {
            camParams.setRotation(result)
        }
        camera?.setParameters(camParams)
        camera?.setDisplayOrientation(result)
    }

    /**
     * Sets only the saved picture's rotation, from a device angle in degrees; unlike
     * updateCameraRotation it adds the angle, so for a back camera mount 90 and angle 90 give (90
     * + 90) % 360 = 180.
     */
    fun setCameraDisplayOrientation(surfaceRotation: Int ) {
        if (camera == null) {
            return
        }
        val camInfo = Camera.CameraInfo()
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camInfo)
        val result: Int
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation - surfaceRotation + 360) % 360
        } else {
            result = (camInfo.orientation + surfaceRotation) % 360
        }

        val camParams = camera?.parameters
        if(camParams != null) {
            camParams.setRotation(result)
        }
        camera?.setParameters(camParams)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (this.camera == null) {
            return
        }
        if (this.surfaceHolder.getSurface() == null) {
            return
        }

        // Stopping may fail when no preview is running, and that failure is ignored.
        try {
            camera?.stopPreview()
        } catch (e: Exception) {
        }

        updateCameraRotation()

        // Continuous-picture focus is asked for only where the camera offers it, so setParameters
        // does not reject it and leave the preview stopped.
        try {
            camera?.setPreviewDisplay(this.surfaceHolder)
            val params = camera?.parameters
            if(params != null && params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            }
            camera?.parameters= params
            camera?.startPreview()

        } catch (e: Exception) {
            Timber.e("Error starting camera preview: %s", e.message)
        }

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (camera == null) {
            return
        }

        try {
            // Attaches the new surface and starts the preview; rotation and focus are applied in
            // surfaceChanged, which follows creation.
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()

        } catch (e: IOException) {
            Timber.e("Error setting camera preview: %s", e.message)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }
}
