/*
 * Scans a QR code with the back camera through the legacy Camera API and hands the decoded text
 * back to the caller as the activity result. onResume creates a decoding thread and checks the
 * camera permission. The camera then opens once the permission is granted and the TextureView
 * surface exists, whichever of onResume, the permission callback or onSurfaceTextureAvailable gets
 * there first. Frames move in a loop: a one-shot preview callback posts the frame to the decoding
 * thread, and the UI thread then either asks for the next frame or sets the result and finishes.
 * onPause releases the camera before quitting the thread.
 */
package it.dorledor.fleetagent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import it.dorledor.fleetagent.ui.goEdgeToEdge
import it.dorledor.fleetagent.ui.onBars

/**
 * Schermata di scansione del QR. Apre la fotocamera posteriore, decodifica i frame
 * con [QrDecoder] e restituisce il contenuto trovato al chiamante nell'extra [EXTRA_CONTENTS].
 */
class QrScanActivity : Activity(), TextureView.SurfaceTextureListener {

    private lateinit var preview: TextureView
    private lateinit var hint: TextView
    private val decoder = QrDecoder()

    private var camera: Camera? = null
    private var decodeThread: HandlerThread? = null
    private var decodeHandler: Handler? = null
    private var previewWidth = 0
    private var previewHeight = 0

    /**
     * Written on the UI thread but read on the decoding thread, hence volatile, so a late frame
     * stops being decoded once a result exists.
     */
    @Volatile private var finished = false
    /** Set once the user denies the camera, so resuming after the dialog does not ask again. */
    private var cameraDenied = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)
        // Immersiva: la preview va dietro alle barre, l'overlay le rispetta.
        goEdgeToEdge(lightBars = false)

        preview = findViewById(R.id.scan_preview)
        hint = findViewById(R.id.scan_hint)
        val overlay = findViewById<View>(R.id.scan_overlay)
        overlay.onBars { bars ->
            overlay.setPadding(0, bars.top, 0, bars.bottom)
        }

        preview.surfaceTextureListener = this
        findViewById<ImageButton>(R.id.scan_close).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // A new thread is needed on every resume because onPause quits the previous one.
        decodeThread = HandlerThread("qr-decoder").also { it.start() }
        decodeHandler = Handler(decodeThread!!.looper)

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!cameraDenied) requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        } else if (preview.isAvailable) {
            // If the surface is not ready yet, onSurfaceTextureAvailable opens the camera later
            // instead.
            startCamera(preview.surfaceTexture!!)
        }
    }

    override fun onPause() {
        stopCamera()
        decodeThread?.quitSafely()
        decodeThread = null
        decodeHandler = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (requestCode != REQUEST_CAMERA) return
        // A cancelled request returns an empty array, which firstOrNull turns into null and so
        // handles like a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            if (preview.isAvailable) startCamera(preview.surfaceTexture!!)
        } else {
            cameraDenied = true
            hint.setText(R.string.scan_permission_denied)
        }
    }

    // --- TextureView -------------------------------------------------------------------------

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera(surface)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) =
        applyCenterCrop()

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        stopCamera()
        // Returning true lets the TextureView release the SurfaceTexture itself after the camera
        // has let go of it.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    // --- Fotocamera --------------------------------------------------------------------------

    private fun startCamera(surface: SurfaceTexture) {
        // Several callbacks can reach this point, and this guard keeps the camera from being
        // opened twice.
        if (camera != null) return
        val id = backCameraId()
        // Opening fails if the camera is busy or no camera exists, and the user then only sees the
        // hint.
        val cam = runCatching { Camera.open(id) }.getOrNull()
        if (cam == null) {
            hint.setText(R.string.scan_camera_unavailable)
            return
        }
        val info = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }
        val params = cam.parameters
        // Risoluzione di anteprima più vicina a 1280x720.
        val previewSize = params.supportedPreviewSizes
            .minByOrNull { kotlin.math.abs(it.width * it.height - TARGET_PIXELS) }!!
        // With sizes 1920x1080, 1280x720 and 640x480, the area differences are 1,152,000, 0 and
        // 614,400, so 1280x720 wins. The !! above assumes the list is not empty.
        params.setPreviewSize(previewSize.width, previewSize.height)
        val focus = listOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO,
        ).firstOrNull { it in params.supportedFocusModes }
        // If neither mode is supported, the camera keeps its default focus mode.
        if (focus != null) params.focusMode = focus
        cam.parameters = params
        cam.setDisplayOrientation(displayOrientation(info))

        // decode and applyCenterCrop both read these sizes, so they must be set before the first
        // frame or transform.
        previewWidth = previewSize.width
        previewHeight = previewSize.height
        camera = cam
        applyCenterCrop()

        runCatching {
            cam.setPreviewTexture(surface)
            cam.startPreview()
            // This first request starts the decode loop, and decode keeps it going.
            requestFrame()
        }.onFailure {
            stopCamera()
            hint.setText(R.string.scan_camera_unavailable)
        }
    }

    private fun stopCamera() {
        camera?.let {
            // The callback is cleared first so no frame arrives for a camera that is being
            // released.
            it.setPreviewCallback(null)
            runCatching { it.stopPreview() }
            it.release()
        }
        camera = null
    }

    /** Chiede un solo frame per volta: evita di decodificare più immagini in parallelo. */
    private fun requestFrame() {
        camera?.setOneShotPreviewCallback { frame, _ ->
            decodeHandler?.post { decode(frame) }
        }
    }

    private fun decode(frame: ByteArray) {
        if (finished) return
        // Runs off the UI thread, and the frame is read with the stored preview dimensions.
        val text = decoder.decode(frame, previewWidth, previewHeight)
        runOnUiThread {
            if (text == null) {
                requestFrame()
            } else if (!finished) {
                finished = true
                setResult(RESULT_OK, Intent().putExtra(EXTRA_CONTENTS, text))
                finish()
            }
        }
    }

    // --- Helper ------------------------------------------------------------------------------

    private fun backCameraId(): Int {
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return id
        }
        // Falls back to camera 0 when no back camera is listed.
        return 0
    }

    /** Rotazione corrente del display in gradi. */
    @Suppress("DEPRECATION")
    private fun displayRotationDegrees(): Int = when (display?.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    /**
     * For a back camera with orientation 90, display rotation 0 gives 90 and rotation 90 gives 0.
     * For a front camera with orientation 270 at rotation 0, the result is (360 - 270) % 360 = 90.
     */
    private fun displayOrientation(info: Camera.CameraInfo): Int {
        val degrees = displayRotationDegrees()
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }

    /** Ingrandisce la preview quanto basta per riempire la [TextureView] senza distorcere (centerCrop). */
    private fun applyCenterCrop() {
        // Nothing is done until both the camera size and the view layout are known.
        // onSurfaceTextureSizeChanged calls this again later.
        if (previewWidth == 0 || preview.width == 0) return
        // Con rotazione 0/180 larghezza e altezza dell'anteprima vanno scambiate.
        val rotated = displayRotationDegrees() % 180 == 0
        val srcW = (if (rotated) previewHeight else previewWidth).toFloat()
        val srcH = (if (rotated) previewWidth else previewHeight).toFloat()
        val viewW = preview.width.toFloat()
        val viewH = preview.height.toFloat()
        // For a 1280x720 preview at rotation 0, srcW is 720 and srcH is 1280. In a 1080x2400 view,
        // scale = max(1.5, 1.875) = 1.875.
        val scale = maxOf(viewW / srcW, viewH / srcH)
        val matrix = Matrix().apply {
            // The TextureView already stretches the frame to fill the view, so the scale is given
            // relative to the view size. In the example above, sx = 1.25 and sy = 1.0, so the
            // extra width is cropped evenly around the centre.
            setScale(srcW * scale / viewW, srcH * scale / viewH, viewW / 2f, viewH / 2f)
        }
        preview.setTransform(matrix)
    }

    companion object {
        /** Extra nell'Intent di risultato col contenuto decodificato del QR. */
        const val EXTRA_CONTENTS = "it.dorledor.fleetagent.QR_CONTENTS"
        /**
         * onRequestPermissionsResult ignores results carrying any other code.
         */
        private const val REQUEST_CAMERA = 41
        /** Area di anteprima target ≈ 1280×720. */
        private const val TARGET_PIXELS = 1280 * 720
    }
}
