/*
 * Shows a web page in a WebView and turns taps on links whose URL contains the configured file
 * extension into a confirmed download. Fragment arguments read in onCreate set the start URL,
 * target directory, file name, extension, content type id and whether a back menu item appears. A
 * matching link is stored in pageUrl, its remote content length is read in the background, and a
 * ConfirmDialog asks the user. onPositive checks the storage permission on Android 9 and lower,
 * then startDownload enqueues a DownloadRequest and shows either a progress dialog or an error
 * dialog. After each page load the back item's enabled state follows the WebView history.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.dialog2.ConfirmDialog
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.UnitConverter
import com.miberen.mapapp.download.DownloadManager
import com.miberen.mapapp.download.DownloadProgressFragment
import com.miberen.mapapp.download.DownloadRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import theme.CommonStrings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class DownloadFragment : Fragment(), ConfirmDialog.ConfirmListener {

    private lateinit var webView: WebView

    /**
     * URL of the link last chosen for download; confirmDownload sets it, and startDownload and
     * buildOutputUri read it, so a newer tapped link replaces it before confirmation.
     */
    private var pageUrl: String? = null
    private var initialUrl: String? = null
    private var targetDir: File? = null
    /**
     * Passed unchanged into DownloadRequest and stays empty when the argument is missing.
     */
    private var contentTypeId: String = ""
    /**
     * When null, buildOutputUri takes the last path segment of pageUrl as the file name, while
     * DownloadRequest gets an empty string.
     */
    private var fileName: String? = null
    private var fileExtension: String? = null
    private var mimeType: String? = null

    private var showBackButton: Boolean = false
    /**
     * Cached from the WebView in onPageFinished so onPrepareOptionsMenu can set the back item
     * without asking the WebView; false until the first page finishes, so the item starts
     * disabled.
     */
    private var canGoBack: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("url")) initialUrl = it.getString("url")
            // A present 'dl.dir' key must hold a non-null path, because the !! throws otherwise.
            if (it.containsKey("dl.dir")) targetDir = File(it.getString("dl.dir")!!)
            if (it.containsKey("contentTypeId")) contentTypeId = it.getString("contentTypeId", "")
            if (it.containsKey("dl.name")) fileName = it.getString("dl.name")
            if (it.containsKey("dl.fext")) fileExtension = it.getString("dl.fext")
            if (it.containsKey("show.go_back")) showBackButton = it.getBoolean("show.go_back")
            if (it.containsKey("mime_type")) mimeType = it.getString("mime_type")
        }

        // Only the back-button mode adds anything to the options menu.
        if (showBackButton) setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (showBackButton) {
            // Item id 1 is the one onPrepareOptionsMenu looks up and onOptionsItemSelected
            // handles.
            menu.add(0, 1, 0, StringRes.back).apply {
                setIcon(DrawableResources.backIcon)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (showBackButton) {
            menu.findItem(1)?.isEnabled = canGoBack
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                webView.goBack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        webView = inflater.inflate(LayoutRes.webView, container, false) as WebView
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (showBackButton) {
                    // invalidateOptionsMenu makes the system call onPrepareOptionsMenu again,
                    // which applies the new canGoBack to the back item.
                    canGoBack = webView.canGoBack()
                    activity?.invalidateOptionsMenu()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                // urls matching the download file extension lead to the download confirmation
                return if (fileExtension != null && urlString.contains(fileExtension!!, false)) {
                    confirmDownload(urlString)
                    true
                } else {
                    false
                }
            }
        }

        initialUrl?.let { webView.loadUrl(it) }

        return webView
    }

    private fun confirmDownload(url: String) {
        pageUrl = url
        // The network call runs on the IO dispatcher, and the dialog is built back on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            val fileSize = withContext(Dispatchers.IO) {
                try {
                    // contentLength is -1 when the server sends no length. The cast lets only HTTP
                    // connections be disconnected once the header has been read.
                    URL(url).openConnection().let { c -> try { c.connect(); c.contentLength.toLong() } finally { (c as? HttpURLConnection)?.disconnect() } }
                } catch (e: Exception) {
                    // Any failure yields -1, the same value as an unknown length, so the message
                    // then leaves out the size.
                    Logger.reportError(e)
                    -1L
                }
            }

            // If the fragment was detached while the size was being fetched, no dialog is shown.
            context?.let { ctx ->
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        val sb = StringBuilder(this@DownloadFragment.getString(CommonStrings.download))
                        sb.append(" '")
                        sb.append(url.substring(url.lastIndexOf("/") + 1))
                        if (fileSize != -1L) {
                            sb.append("' (")
                            sb.append(UnitConverter.formatByteCount(ctx, fileSize))
                            sb.append(")")
                        }
                        sb.append(" ?")

                        putString("msg", sb.toString())
                        putString("bt.pos.txt", this@DownloadFragment.getString(CommonStrings.download))
                    }

                    setTargetFragment(this@DownloadFragment, 123)
                    DialogHelper.showFragment(this@DownloadFragment, this)
                }
            }
        }
    }

    override fun onPositive(actionCode: Int, returnData: Intent?) {
        // WRITE_EXTERNAL_STORAGE is checked only up to Android 9 (API 28); on newer releases the
        // download starts at once. When it is not granted, the answer arrives in
        // onRequestPermissionsResult with code 345, which resumes the download.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 345)
                return
            }
        }
        startDownload()
    }

    /**
     * Start the download process and finish if the download could be started.
     */
    private fun startDownload() {
        // Both guards return silently when no link has been chosen or the fragment is no longer
        // attached.
        val url = pageUrl ?: return
        val ctx = context ?: return

        val request = DownloadRequest(url, buildOutputUri(ctx), fileName ?: "", contentTypeId).apply {
            // No notification, no retry after a failure, and no download over mobile data.
            isShowNotification = false
            isRetryOnFailure = false
            isAllowMobile = false
        }

        // DownloadManager here is the app's own download class, not the Android system service.
        val result = DownloadManager.instance(ctx).enqueue(ctx, request)

        if (result.success) {
            DownloadProgressFragment().apply {
                arguments = Bundle().apply {
                    // The progress dialog receives the same request object that was enqueued.
                    putParcelable("arequest", request)
                    putBoolean("finish_act_on_dl_finish", true)
                }
            }.also {
                DialogHelper.showFragment(this@DownloadFragment, it)
            }
        } else {
            ConfirmDialog().apply {
                arguments = Bundle().apply {
                    putString("title", this@DownloadFragment.getString(StringRes.downloadError))
                    // A missing error message gives an empty body, and the negative button is
                    // hidden.
                    putString("msg", result.errorMessage ?: "")
                    putBoolean("bt.neg.visible", false)
                }
            }.also {
                DialogHelper.showFragment(this@DownloadFragment, it)
            }
        }
    }

    private fun buildOutputUri(ctx: Context): Uri {
        // Falls back to the app storage root when no 'dl.dir' argument was given.
        val dir = targetDir ?: AppStorageHelper.getStorageRoot(ctx)
        val fileName = this.fileName ?: pageUrl!!.let { url ->
            val lastIdx = url.lastIndexOf("/")

            if (lastIdx != -1) {
                url.substring(lastIdx + 1)
            } else {
                url
            }
        }
        return Uri.fromFile(File(dir, fileName))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            // An empty result array, as when the request is interrupted, or a denial ends here
            // before the request code is looked at.
            grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED -> return
            requestCode == 345 -> startDownload()
        }
    }

    /**
     * Declining does nothing, and pageUrl keeps the last link until another one is chosen.
     */
    override fun onNegative(actionCode: Int) { }

    override fun onNeutral(actionCode: Int) { }

    override fun onCancel(actionCode: Int, returnData: Intent?) { }

    companion object
}
