package com.example.locshare

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Avatar pictures: fetched from the server, read from the gallery, encoded for upload and cropped
 * round.
 */
object Avatar {

    /** The longest side, in pixels, that a picked picture is scaled down to. */
    private const val SIZE = 256

    private val client: OkHttpClient by lazy { OkHttpClient() }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fetches off the main thread and sets the round picture on the main thread. Where there is no
     * picture or the fetch fails nothing is set, so the caller's letter stays.
     */
    fun load(serverUrl: String, userId: String, imageView: ImageView) {
        val url = Api.avatarUrl(serverUrl, userId) ?: return
        val req = try { Request.Builder().url(url).build() } catch (_: IllegalArgumentException) { return }
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null } ?: return
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val round = toCircle(bmp)
                mainHandler.post { imageView.setImageBitmap(round) }
            }
        })
    }

    /** Reads a picked picture scaled down to avatar size; null when it can't be read. */
    fun decode(context: Context, uri: Uri): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SIZE) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                ?: return null
            val scale = SIZE.toFloat() / maxOf(bmp.width, bmp.height)
            if (scale >= 1f) bmp
            else Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true)
        } catch (_: Exception) { null }
    }

    fun toDataUrl(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Crops the middle square of the picture to a circle. */
    fun toCircle(bitmap: Bitmap): Bitmap {
        val size = minOf(bitmap.width, bitmap.height)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply { setTranslate(-(bitmap.width - size) / 2f, -(bitmap.height - size) / 2f) })
        }
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        return out
    }
}
