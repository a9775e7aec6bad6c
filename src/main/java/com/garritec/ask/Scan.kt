package com.garritec.ask

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads the setup QR from the camera's preview frames while its owner is resumed, and hands the
 * parsed Conf (or Setup's reason for a bad code) back on the main thread.
 */
@Suppress("DEPRECATION")
class Scan(private val ctx: Context, private val owner: LifecycleOwner) : DefaultLifecycleObserver {

    private var cam: Camera? = null
    private var onOk: (Setup.Conf) -> Unit = {}
    private var onBad: (String) -> Unit = {}

    fun start(onOk: (Setup.Conf) -> Unit, onBad: (String) -> Unit) {
        this.onOk = onOk
        this.onBad = onBad
        owner.lifecycle.addObserver(this)
    }

    fun stop() {
        owner.lifecycle.removeObserver(this)
        close()
    }

    override fun onResume(owner: LifecycleOwner) = open()
    override fun onPause(owner: LifecycleOwner) = close()

    private fun open() {
        if (cam != null) return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // once it is granted, the owner resumes again and the camera opens then
            if (ctx is Activity) ActivityCompat.requestPermissions(ctx, arrayOf(Manifest.permission.CAMERA), ASK_CAMERA)
            return
        }
        val c = try { Camera.open() } catch (e: Exception) { null } ?: return
        cam = c
        val size = c.parameters.previewSize
        try { c.setPreviewTexture(SurfaceTexture(0)) } catch (e: Exception) { }
        c.setPreviewCallback { data, _ -> read(data, size.width, size.height) }
        c.startPreview()
    }

    private fun close() {
        val c = cam ?: return
        cam = null
        c.setPreviewCallback(null)
        c.stopPreview()
        c.release()
    }

    /** an NV21 frame: its first width × height bytes are the luminance */
    private fun read(frame: ByteArray, width: Int, height: Int) {
        val text = try {
            val src = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src))).text
        } catch (e: Exception) { return }
        // preview frames arrive on the looper that opened the camera: the main one
        when (val r = Setup.parse(text)) {
            is Setup.Result.Ok -> { stop(); onOk(r.conf) }
            is Setup.Result.Bad -> onBad(r.reason)
        }
    }

    private companion object { const val ASK_CAMERA = 102 }
}
