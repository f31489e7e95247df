package app.geo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.miberen.mapapp.BoolRes
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ExportUtils
import com.miberen.mapapp.StringIds2
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AppStrings
import theme.CommonStrings
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Utility associated with loading and saving photos.
 */
object PhotoHelper {

    /**
     * Content uri set by every getShareUri call; resolvePickedImage returns it together with
     * photoFile when the result intent carries no data uri. Being a field of an object, it is
     * shared by every caller of PhotoHelper.
     */
    private var photoUri: Uri? = null

    /**
     * Most recent file named by createPhotoFile or createPhotoFileNamed; it is the file half of
     * the fallback pair built in resolvePickedImage.
     */
    private var photoFile: File? = null

    /**
     * Holds the file a picked image is copied into and is reset by clearPending.
     */
    private var savedFile: File? = null

    /**
     * Uses the current local time to the second, so a capture at 14:05:09 ends in "_140509".
     */
    private fun formatTimestamp(): String {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return timeStamp
    }

    /**
     * Each launch method calls this first, so a file or uri left from an earlier request cannot
     * come back as the fallback result of resolvePickedImage.
     */
    private fun clearPending() {
        savedFile = null
        photoFile = null
        photoUri = null
    }

    /**
     * Returns true only if CAMERA is already granted; otherwise it starts an asynchronous
     * permission request and returns false, and the caller has to try again after the activity
     * gets the permission result for requestCode.
     */
    private fun requestCameraPermission(activity: Activity, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), requestCode)
            return false
        }
        return true
    }

    private fun requestStoragePermission(activity: Activity, requestCode: Int): Boolean {
        // From API 33 on, storage permission is not requested and this check always passes; below
        // that it works like requestCameraPermission.
        if (Build.VERSION.SDK_INT < 33) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    requestCode
                )
                return false
            }
        }
        return true
    }

    private fun ensureCameraPermissions(activity: Activity, requestCode: Int): Boolean {
        // The && chain short-circuits: if AdProvider.isAvailable returns false, no permission is
        // requested, and the camera prompt appears only once storage is granted. Below API 33 a
        // user may therefore go through two rounds, storage and then camera, before a launch goes
        // ahead.
        return AdProvider.isAvailable(activity) && requestStoragePermission(activity, requestCode) && requestCameraPermission(activity, requestCode)
    }

    private fun createImagePickerIntent(context: Context): Intent {
        // The chooser's main target is ACTION_GET_CONTENT for any image type, and ACTION_PICK on
        // the MediaStore external images is added as an initial intent, so apps for either action
        // are listed.
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply { type = "image/*" }
        return Intent.createChooser(galleryIntent, context.getString(AppStrings.selectImage)).apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
        }
    }

    private fun buildPickerIntent(context: Context, includeCamera: Boolean): Intent {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply { type = "image/*" }

        // Builds the same chooser as createImagePickerIntent; with includeCamera the capture
        // intent is listed first.
        return if (!includeCamera) {
            Intent.createChooser(galleryIntent, context.getString(AppStrings.selectImage)).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
            }
        } else {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                // Calling createPhotoUri here names a new timestamped file and sets photoFile and
                // photoUri, even if the user then picks from the gallery. The file is only named,
                // not created; the camera app writes through the content uri.
                putExtra(MediaStore.EXTRA_OUTPUT, createPhotoUri(context))
            }
            Intent.createChooser(galleryIntent, context.getString(AppStrings.selectImage)).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent, pickIntent))
            }
        }
    }

    private fun createCameraIntent(context: Context): Intent {
        // Sets the pending file and uri through createPhotoUri, like the camera branch of
        // buildPickerIntent.
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, createPhotoUri(context))
        }
    }

    /**
     * Get the 'Pictures' directory for the app.
     */
    fun getPicturesDir(ctx: Context): File? {
        // getExternalFilesDir can return null when external storage is not available.
        return ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    /**
     * Loads a text that describes the contents of the given EXIF data.
     *
     * @param exifData Th EXIF data to describe.
     * @return The description string.
     */
    fun describeExif(ctx: Context, exifData: ExifInterface): String {
        // Builds two or three lines. The first holds the TAG_DATETIME value, written as "null"
        // when the tag is missing because StringBuilder appends null that way. The second holds
        // the rotation, such as "Rotation:\t-90.0" for ROTATE_270. A position line in the default
        // coordinate format is added only when the EXIF has GPS coordinates.
        val sb = StringBuilder()

        val photoFileInfo = exifData.getAttribute(ExifInterface.TAG_DATETIME)
        sb.append(ctx.getString(AppStrings.dateLabel)).append(":\t").append(photoFileInfo).append("\n")
        sb.append("Rotation:\t").append(getRotationDegrees(exifData))

        val latLong = exifData.latLong
        if (latLong != null) {
            sb.append("\n")
            sb.append(ctx.getString(CommonStrings.positionLabel)).append(":\n")
            val coordFormat = CoordFormatFactory.createFromDefaultPrefs(ctx)
            sb.append(coordFormat.formatLatLon(latLong[0], latLong[1]))
        }

        return sb.toString()
    }

    /**
     * Creates a time stamped photo file in the pictures directory and remembers it as the pending photo file.
     */
    private fun createPhotoFile(context: Context): File {
        val imageFileName = formatTimestamp()
        val storageDir = getPicturesDir(context)
        // The name is the timestamp plus ".jpg".
        val imageFile = File(storageDir, "$imageFileName.jpg")
        photoFile = imageFile
        return imageFile
    }

    fun getShareUri(ctx: Context, photoFile: File): Uri {
        // The authority is the app's provider authority string with ".SharedFilesProvider"
        // appended. It must match a FileProvider declared in the manifest whose paths cover the
        // file, or getUriForFile throws IllegalArgumentException.
        val authority = "${ctx.getString(StringIds2.providerAuthority)}.SharedFilesProvider"
        val uriForFile = FileProvider.getUriForFile(ctx, authority, photoFile)
        // Every call replaces the pending photoUri, including the calls resolvePickedImage makes
        // for picked images.
        photoUri = uriForFile
        Logger.log("file uri: $uriForFile")
        return uriForFile
    }

    /**
     * Creates a new photo file and returns its shareable content uri.
     */
    private fun createPhotoUri(context: Context): Uri {
        return getShareUri(context, createPhotoFile(context))
    }

    /**
     * Reduces a name reported by a content provider to its last path element.
     */
    private fun pickedFileName(name: String?): String? {
        // File(name).name keeps only the last path element, so "a/b/photo.jpg" becomes
        // "photo.jpg". Empty names, "." and ".." give null, so the result cannot point at the
        // pictures directory or its parent, and the caller falls back to a timestamp name.
        val baseName = name?.let { File(it).name }
        return if (baseName.isNullOrEmpty() || baseName == "." || baseName == "..") null else baseName
    }

    fun createPhotoFileNamed(ctx: Context, imageFileName: String): File {
        // The name is used as given, with no extension added, and photoFile is updated.
        val storageDir = getPicturesDir(ctx)
        val imageFile = File(storageDir, imageFileName)
        photoFile = imageFile
        return imageFile
    }

    /**
     * Amount of degrees the image should get rotated
     */
    fun getRotationDegrees(ei: ExifInterface?): Float {
        // Only the four pure rotations are mapped. Mirrored or transposed orientations, a missing
        // tag and a null ei all give 0. ROTATE_270 gives -90, the same final position as turning
        // 270 degrees clockwise.
        var rotate = 0.0f
        if (ei != null) {
            when (ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_NORMAL -> rotate = 0.0f
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90.0f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180.0f
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = -90.0f
            }
        }
        return rotate
    }

    /**
     * Resize an given image.
     *
     * @param keepBitmap `true` if the scaled image bitmap should get returned,
     * `false` if it should get recycled (after being written to the outFile)
     */
    fun scaleAndSave(
        inFile: File,
        outFile: File,
        width: Int,
        height: Int,
        keepBitmap: Boolean
    ): Bitmap? {
        // createScaledBitmap stretches the image to exactly width x height with filtering,
        // ignoring its aspect ratio, and the result is saved as JPEG at quality 79. Any exception
        // is reported and gives null.
        var bm = BitmapFactory.decodeFile(inFile.absolutePath)
        try {
            bm = Bitmap.createScaledBitmap(bm, width, height, true)
            val fos = FileOutputStream(outFile)
            fos.use {
                bm.compress(Bitmap.CompressFormat.JPEG, 79, fos)
                fos.flush()
            }
            // With keepBitmap false the scaled bitmap is recycled and null is returned even on
            // success, so null alone does not show that saving failed.
            return if (!keepBitmap) {
                bm.recycle()
                null
            } else {
                bm
            }
        } catch (e: Exception) {
            Logger.report(e)
            return null
        }
    }

    private fun rotateAndSave(ei: ExifInterface, stream: InputStream, file: File) {
        val rotation = getRotationDegrees(ei)

        // This stream must be a fresh one from the start of the content, because the ExifInterface
        // in resolvePickedImage already read the first stream.
        val bm = BitmapFactory.decodeStream(stream)
        val srcWidth = bm.width
        val srcHeight = bm.height

        val m = createRotationMatrix(srcWidth, srcHeight, rotation)

        // A 90 or -90 rotation swaps the dimensions, so 4000x3000 becomes 3000x4000; with a null
        // matrix the pixels stay as they are.
        val rotBm = Bitmap.createBitmap(bm, 0, 0, srcWidth, srcHeight, m, true)

        val fOut = FileOutputStream(file)
        fOut.use {
            rotBm.compress(Bitmap.CompressFormat.JPEG, 79, fOut)
        }

        bm.recycle()

        // The saved pixels are already upright, so the orientation tag is set to 1 (normal) and
        // viewers will not rotate the image a second time.
        val newExif = ExifInterface(file.absolutePath)
        newExif.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
        newExif.saveAttributes()
    }

    /**
     * A rotation of 0 gives a null matrix, so createBitmap applies no transform. Otherwise the
     * image turns about its centre, which is (2000, 1500) for a 4000x3000 image.
     */
    private fun createRotationMatrix(width: Int, height: Int, rotation: Float): Matrix? {
        var m: Matrix? = null
        if (rotation != 0.0f) {
            m = Matrix()
            m.postRotate(rotation, width / 2f, height / 2f)
        }
        return m
    }

    fun thumbFileForUri(ctx: Context, filePrefix: String, imageUri: Uri): File? {
        // The thumbnail is named after the uri's last path segment, so prefix "t_" and
        // ".../photo.jpg" give thumbs/t_photo.jpg; a uri with no path segments has no thumbnail
        // file.
        val fName = imageUri.lastPathSegment
        if (fName == null) {
            return null
        }
        return thumbFileNamed(ctx, filePrefix, fName)
    }

    fun thumbFileNamed(ctx: Context, filePrefix: String, fName: String): File {
        val thumbsDir = getThumbsDir(ctx)
        if (!thumbsDir.exists()) {
            // mkdir is enough because the cache directory itself already exists; its return value
            // is ignored.
            thumbsDir.mkdir()
        }
        return File(thumbsDir, "$filePrefix$fName")
    }

    fun getThumbsDir(ctx: Context): File {
        // The thumbnails live in the cache, where the system may delete them; loadThumbnail makes
        // them again when they are missing.
        return File(ctx.cacheDir, "thumbs")
    }

    fun launchImagePicker(
        activity: Activity,
        requestCode: Int,
        resultLauncher: ActivityResultLauncher<Intent>
    ) {
        clearPending()
        // The gallery-only chooser still requires the storage and camera checks to pass. If a
        // permission request is started, nothing is launched and the caller has to call again.
        if (ensureCameraPermissions(activity, requestCode)) {
            resultLauncher.launch(createImagePickerIntent(activity))
        }
    }

    fun launchCameraOrPicker(
        activity: Activity,
        requestCode: Int,
        resultLauncher: ActivityResultLauncher<Intent>
    ) {
        var ctx = activity.applicationContext
        val showCameraIntent = ctx.resources.getBoolean(BoolRes.showCameraInPicker)

        clearPending()

        // The intent is built before the permission check, so when the camera is included the
        // pending file and uri are set even if the launch is skipped. Without the camera, no
        // permission is checked.
        val intent = buildPickerIntent(activity, showCameraIntent)
        if (!showCameraIntent || ensureCameraPermissions(activity, requestCode)) {
            resultLauncher.launch(intent)
        }
    }

    fun startCameraFromFragment(fragment: Fragment, requestCode: Int) {
        // Does nothing when the fragment has no activity. The result comes back through the
        // fragment's onActivityResult with requestCode.
        val activity = fragment.activity ?: return
        clearPending()
        if (ensureCameraPermissions(activity, requestCode)) {
            val ctx = fragment.requireContext()
            fragment.startActivityForResult(createCameraIntent(ctx), requestCode)
        }
    }

    fun shareImage(ctx: Context, uri: Uri) {
        // The MIME type is fixed to image/jpeg whatever the real format is.
        ExportUtils.shareFileWithText(ctx, uri, ctx.getString(StringIds2.shareImageText), null, null, "image/jpeg")
    }

    fun viewImage(ctx: Context, contentUri: Uri) {
        val shareIntent = Intent(Intent.ACTION_VIEW).apply {
            // This flag lets the chosen viewer read the content uri.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            type = "image/*"
            data = contentUri
            putExtra(Intent.EXTRA_STREAM, contentUri)
        }
        ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(StringIds2.viewImageChooserTitle)))
    }


    /**
     * Loads a thumb image using 'Picassp' from the given 'src'
     */
    private fun loadPicassoThumb(ctx: Context, src: File, size: Int): Bitmap? {
        try {
            // RequestCreator.get loads synchronously and throws when called on the main thread, so
            // this has to run in the background, as loadThumbnailAsync does. The image is resized
            // to size x size and then cut to a circle.
            return Picasso.get().load(src)
                .resize(size, size)
                .transform(CircleTransform())
                .get()
        } catch (e: Exception) {
            Logger.report(e)
        }
        return null
    }

    fun scaleTypeFor(i: Int): ImageView.ScaleType {
        // The numbering follows scaleTypeNames, so the name at index i selects scale type i. Any
        // other value, such as 0, a negative or 7, gives CENTER.
        return when (i) {
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            3 -> ImageView.ScaleType.FIT_CENTER
            4 -> ImageView.ScaleType.FIT_END
            5 -> ImageView.ScaleType.FIT_START
            6 -> ImageView.ScaleType.FIT_XY
            else -> ImageView.ScaleType.CENTER
        }
    }

    fun scaleTypeNames(): Array<String> {
        // The order must stay in step with scaleTypeFor.
        return arrayOf(
            "Center",
            "Center_Crop",
            "Center_Inside",
            "Fit_Center",
            "Fit_End",
            "Fit_Start",
            "Fit_XY"
        )
    }

    /**
     * Loads a (smaller) thumb nail image for the given 'photoFile'.
     */
    fun loadThumbnail(ctx: Context, photoFile: File, thumbsPrefix: String, thumbSize: Int): Bitmap? {
        // The cache key is only the prefix plus the photo's file name, so a replaced photo with
        // the same name keeps its old thumbnail until the cache is cleared.
        val thumbFile = thumbFileNamed(ctx, thumbsPrefix, photoFile.name)

        var thumb: Bitmap? = null

        if (!thumbFile.exists()) {
            val pLoadedThumb = loadPicassoThumb(ctx, photoFile, thumbSize)
            if (pLoadedThumb != null) {
                val fos = FileOutputStream(thumbFile)
                fos.use {
                    // PNG is lossless, so the quality value is ignored and any transparent corners
                    // around the circle are kept.
                    pLoadedThumb.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                thumb = pLoadedThumb
            }
        } else {
            thumb = BitmapFactory.decodeFile(thumbFile.absolutePath)
        }

        return thumb
    }

    fun resolvePickedImage(ctx: Context, intent: Intent?, callback: ResultCallback, rotate: Boolean) {
        // The file work runs on the IO dispatcher and the callback runs on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val (result, errorMessage) = withContext(Dispatchers.IO) {
                try {
                    var result: Pair<Uri, File>? = null

                    // When the intent has no data uri, the pair set up by createPhotoUri is
                    // returned. If either half is missing, the result is null with no error
                    // message.
                    if (intent == null || intent.data == null) {
                        if (photoUri != null && photoFile != null) {
                            result = Pair(photoUri!!, photoFile!!)
                        }
                    } else {
                        var imageFile: File? = null

                        val dataUri = intent.data
                        if (dataUri != null) {
                            // The name comes from the provider, reduced to its last element, or
                            // else the timestamp.
                            val fName = pickedFileName(FileUtils.getFileName(ctx, dataUri)) ?: formatTimestamp()
                            imageFile = createPhotoFileNamed(ctx, fName)
                            savedFile = imageFile

                            val cr = ctx.applicationContext.contentResolver
                            val inputStream = cr.openInputStream(dataUri)
                            if (inputStream != null) {
                                inputStream.use {
                                if (rotate) {
                                    // This reads the EXIF from the first stream, which leaves it
                                    // unusable for decoding, so a second stream is opened for the
                                    // pixels.
                                    val exifInterface = ExifInterface(inputStream)
                                    val stream2 = cr.openInputStream(dataUri)
                                    if (stream2 != null) {
                                        stream2.use { rotateAndSave(exifInterface, stream2, imageFile) }
                                    }
                                } else {
                                    // Without rotation the bytes are copied as they are, EXIF
                                    // included.
                                    FileUtils.copyToFile(inputStream, imageFile)
                                }
                                }

                                // Tells the media scanner about the new file so that gallery apps
                                // index it.
                                ctx.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                                    data = Uri.fromFile(imageFile)
                                })
                            }
                        }

                        val imgFile = imageFile
                        if (imgFile != null) {
                            // This also replaces photoUri with the uri of the copied file.
                            val imageUri = getShareUri(ctx, imgFile)
                            result = Pair(imageUri, imgFile)
                        }
                    }

                    Pair(result, null)
                } catch (e: Exception) {
                    Logger.report(e)
                    // Any exception gives a null result and its message, or a generic error text
                    // when the message is null.
                    Pair(null, e.message ?: ctx.getString(CommonStrings.genericError))
                }
            }

            callback.onResult(result, errorMessage)
        }
    }

    /**
     * Being a fun interface, it can be passed as a lambda.
     */
    fun interface ResultCallback {
        fun onResult(result: Pair<Uri, File>?, errorMessage: String?)
    }

    fun loadThumbnailAsync(
        ctx: Context,
        photoFile: File,
        thumbsPrefix: String,
        thumbSize: Int,
        callBack: (thumb: Bitmap?) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // Runs on IO because loadThumbnail does file access and a blocking Picasso load; the
            // callback then receives the bitmap, or null, on the main thread.
            val thumb = withContext(Dispatchers.IO) {
                loadThumbnail(ctx, photoFile, thumbsPrefix, thumbSize)
            }

            callBack(thumb)
        }
    }

    fun readImageInfo(imgFile: File): ImageInfo? {
        try {
            val bfOptions = BitmapFactory.Options()
            // Only the header is decoded, so no pixel memory is allocated. For a file that cannot
            // be decoded, outMimeType is null, the !! throws, and the catch returns null.
            bfOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imgFile.absolutePath, bfOptions)
            return ImageInfo(bfOptions.outWidth, bfOptions.outHeight, imgFile.length(), bfOptions.outMimeType!!)
        } catch (e: Exception) {
            Logger.report(e)
        }
        return null
    }

    fun findExistingFile(ctx: Context, uri: Uri): File? {
        // Looks for a file in the pictures directory whose name equals the uri's last segment,
        // which matches files saved here when that segment is the file name.
        val imgFile = File(PhotoHelper.getPicturesDir(ctx), uri.lastPathSegment)
        if (!imgFile.exists()) {
            return null
        }

        return imgFile
    }

    /**
     * mimeType is private and cannot be read from outside ImageInfo.
     */
    class ImageInfo(val width: Int, val height: Int, val length: Long, private val mimeType: String)

    /**
     * Crops the centre square and draws it as an antialiased circle, so a 400x300 source gives
     * size 300 with offsets x = 50 and y = 0.
     */
    class CircleTransform : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val size = source.width.coerceAtMost(source.height)

            val x = (source.width - size) / 2
            val y = (source.height - size) / 2

            val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
            val bitmap = Bitmap.createBitmap(size, size, source.getConfig())

            if (squaredBitmap != source) {
                // Picasso expects a transformation to recycle its source when it returns a
                // different bitmap; when the crop returns the source itself, it is kept for the
                // shader.
                source.recycle()
            }

            val canvas = Canvas(bitmap)
            val paint = Paint()
            val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = shader
            paint.isAntiAlias = true

            val r = size / 2f
            canvas.drawCircle(r, r, r, paint)

            // The circle is already drawn into bitmap, so the square copy is no longer needed.
            squaredBitmap.recycle()
            return bitmap
        }

        override fun key(): String {
            // Picasso adds this key to its cache key, which keeps circle results apart from
            // untransformed loads of the same file.
            return "circle"
        }
    }
}
