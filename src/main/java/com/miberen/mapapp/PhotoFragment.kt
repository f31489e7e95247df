package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.geo.Logger
import app.geo.PhotoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the photo named by the argument "photo_uri" over the whole fragment. A tap hands the photo
 * (and its thumbnail file, when one was made) to the host, a long tap asks the host for the photo
 * menu; the host gets both when it is a [PhotoListener].
 */
class PhotoFragment : Fragment() {

    /** The host's answers to taps on the photo. */
    interface PhotoListener {
        fun onPhotoMenuAction()

        fun onPhotoClicked(imgView: ImageView, contentUri: Uri?, thumbnailFile: java.io.File?)
    }

    private var imageView: ImageView? = null
    private var photoUri: Uri? = null
    private var scaleType = ImageView.ScaleType.CENTER_CROP

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUri = arguments?.getString("photo_uri")?.let { Uri.parse(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val iv = ImageView(inflater.context)
        iv.scaleType = scaleType
        iv.setOnClickListener {
            val uri = photoUri
            val thumb = uri?.let { PhotoHelper.thumbFileForUri(iv.context, "thumb_wp_", it) }
            (activity as? PhotoListener)?.onPhotoClicked(iv, uri, thumb)
        }
        iv.setOnLongClickListener {
            (activity as? PhotoListener)?.onPhotoMenuAction()
            activity is PhotoListener
        }
        imageView = iv
        return iv
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        photoUri?.let { setPhotoUri(it) }
    }

    override fun onDestroyView() {
        imageView = null
        super.onDestroyView()
    }

    fun getPhotoUri(): Uri? = photoUri

    /** Shows [uri] in place of the photo shown before; before the view exists it is kept for it. */
    fun setPhotoUri(uri: Uri) {
        photoUri = uri
        val iv = imageView ?: return
        val maxSize = resources.displayMetrics.widthPixels.coerceAtLeast(256)
        val resolver = iv.context.applicationContext.contentResolver
        viewLifecycleOwner.lifecycleScope.launch {
            val bm = withContext(Dispatchers.IO) { decode(resolver, uri, maxSize) }
            if (uri == photoUri && bm != null) iv.setImageBitmap(bm)
        }
    }

    /** How the photo is fitted into the fragment (one of [PhotoHelper.scaleTypeFor]). */
    fun setScaleType(type: ImageView.ScaleType) {
        scaleType = type
        imageView?.scaleType = type
    }

    /** The image at [uri], scaled down by powers of two until its longer side fits [maxSize]; null if unreadable. */
    private fun decode(resolver: android.content.ContentResolver, uri: Uri, maxSize: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    } catch (e: Exception) {
        Logger.report(e)
        null
    }
}
