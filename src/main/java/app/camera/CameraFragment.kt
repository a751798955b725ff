/*
 * Shows a live camera preview, captures a photo and hands it off for import into the folder and
 * share named by the fragment arguments. The preview opens the camera when it is built; onPause
 * releases it and onResume reopens and restarts it, so the camera is held only while the screen is
 * visible. An orientation listener, created on the first resume, snaps the sensor angle to a
 * quarter turn, turns the shutter icon to match and updates the photo rotation. When a picture
 * arrives, the callback queues a PhotoSaveTask and quits the activity.
 */
package app.camera

import app.events.dispatch.TaskExecutor
import android.hardware.Camera
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.fileimport.FileImporter
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.ui.upload.CameraActivity
import com.fenrilix.procloud.R
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.events.status.ImportUploadEvent
import app.upload.UploadException
import app.uploads.ErrorEvent

class CameraFragment : Fragment() {

    var preview: CameraPreview? = null
    lateinit var progressBar: ConstraintLayout
    lateinit var takePhotoButton: ImageView

    var parentId: String? = null
    var shareId: String? = null

    var orientationListener: OrientationEventListener? = null
    /**
     * Starts at -1 so that the first snapped reading always counts as a change.
     */
    var rotation = -1

    /**
     * Gives names such as CAM_yyyyMMdd_HHmmssSSS.jpg, down to the millisecond, and the fixed
     * locale keeps the name independent of the device language.
     */
    val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US)

    val pictureCallback: Camera.PictureCallback = object : Camera.PictureCallback {
        override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
            val photoName = "CAM_${dateFormat.format(Date())}.jpg"
            val task = PhotoSaveTask(
                context = activity!!,
                photoBytes = data,
                parentId = parentId,
                shareId = shareId,
                name = photoName
            )
            // Importing runs on the task pool, so the callback only queues the work before
            // quitting.
            TaskExecutor.execute(task)
            (activity as? CameraActivity)?.quit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_camera, container, false)

        parentId = arguments?.getString("ARGS__PARENT_ID")
        shareId = arguments?.getString("ARGS__SHARE_ID")

        preview = CameraPreview(activity?.application)

        view.findViewById<FrameLayout>(R.id.cameraPreviewFrameLayout).addView(preview)

        progressBar = view.findViewById(R.id.progressConstraintLayout)
        takePhotoButton = view.findViewById(R.id.takePhotoImageView)
        takePhotoButton.setOnClickListener(ShutterClickListener(this, 0))

        view.findViewById<View>(R.id.cancelButton).setOnClickListener(ShutterClickListener(this, 1))

        return view
    }

    /**
     * Releasing and nulling the camera frees it while the screen is hidden, and makes onResume
     * reopen it.
     */
    override fun onPause() {
        orientationListener!!.disable()

        val cam = preview!!.camera
        if (cam != null) {
            cam.release()
            preview!!.camera = null
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val cameraPreview = preview!!
        // On the first resume the camera opened in the CameraPreview constructor is still held, so
        // this block is skipped and the preview starts from surfaceCreated. After a pause the
        // camera is reopened, rotated, attached to the existing surface and started here.
        if (cameraPreview.camera == null) {
            cameraPreview.openCamera();
            if (cameraPreview.camera != null) {
                cameraPreview.updateCameraRotation();
                cameraPreview.requestLayout();

                try {
                    cameraPreview.camera?.setPreviewDisplay(cameraPreview.surfaceHolder);
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                cameraPreview.camera?.startPreview();
            }
        }

        progressBar.visibility = View.GONE
        takePhotoButton.isEnabled = true

        if (orientationListener == null) {
            orientationListener = object : OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
                override fun onOrientationChanged(orientation: Int) {
                    val lastRotation = rotation
                    // Rounds to the nearest quarter turn: 100 gives 145 / 90 * 90 = 90, 350 gives
                    // 360 % 360 = 0, and the unknown reading -1 gives 0.
                    rotation = (orientation + 45) / 90 * 90 % 360

                    if (lastRotation != rotation) {
                        // Turns the icon the opposite way; for example, rotation 90 gives 270.
                        val buttonOrientation = (360 - rotation) % 360
                        takePhotoButton.rotation = buttonOrientation.toFloat()
                        takePhotoButton.invalidate()

                        preview!!.setCameraDisplayOrientation(rotation)
                    }
                }
            }
        }

        if(orientationListener!!.canDetectOrientation()) {
            orientationListener!!.enable();
        }
    }


    companion object {
        const val DEFAULT_FLAG = 0
    }

    /**
     * Runs on the task pool and drops null or empty bytes. A successful import posts
     * ImportUploadEvent on the sync bus, and an UploadException becomes an ErrorEvent on the main
     * bus.
     */
    class PhotoSaveTask(val context: Context, val photoBytes: ByteArray?, val parentId: String?, val shareId: String?, val name: String?): Runnable {
        override fun run() {
            if(photoBytes != null && photoBytes.isNotEmpty()) {
                try {
                    FileImporter.importBytes(context, photoBytes, name!!, shareId!!, parentId)
                    ServiceGlobals.syncBus.post(ImportUploadEvent())

                } catch (ex: UploadException) {
                    ServiceGlobals.mainBus.post(ErrorEvent(ex))
                }
            }
        }
    }
}
