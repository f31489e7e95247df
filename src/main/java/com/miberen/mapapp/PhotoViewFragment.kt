package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.geo.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Shows the photo named by the argument "photo_uri" (with rounded corners when "rounded_corners"
 * is true). A tap asks the host, when it is a [PhotoFragmentListener], to open a viewer.
 */
class PhotoViewFragment : Fragment() {

    /** The host's answer to a tap on the photo. */
    interface PhotoFragmentListener {
        fun openPhotoViewer(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?)
    }

    private var imageView: ImageView? = null
    private var photoUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val iv = ImageView(inflater.context)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.adjustViewBounds = true
        if (arguments?.getBoolean("rounded_corners") == true) {
            val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)
            iv.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            iv.clipToOutline = true
        }
        iv.setOnClickListener { (activity as? PhotoFragmentListener)?.openPhotoViewer(iv, photoUri, null) }
        imageView = iv
        return iv
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (photoUri ?: arguments?.getString("photo_uri")?.let { Uri.parse(it) })?.let { showPhoto(it) }
    }

    override fun onDestroyView() {
        imageView = null
        super.onDestroyView()
    }

    /** Shows [uri] in place of the photo shown before; before the view exists it is kept for it. */
    fun showPhoto(uri: Uri) {
        photoUri = uri
        val iv = imageView ?: return
        val maxSize = resources.displayMetrics.widthPixels.coerceAtLeast(256)
        val appCtx = iv.context.applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val bm = withContext(Dispatchers.IO) { decode(appCtx.contentResolver, uri, maxSize) }
            if (uri == photoUri && bm != null) iv.setImageBitmap(bm)
        }
    }

    /** The image at [uri], scaled down by powers of two until its longer side fits [maxSize]; null if unreadable. */
    private fun decode(resolver: android.content.ContentResolver, uri: Uri, maxSize: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (e: Exception) {
        Logger.report(e)
        null
    }
}
