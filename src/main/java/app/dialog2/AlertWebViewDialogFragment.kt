/*
 * Fills the dialog builder with a WebView whose content comes from the arguments, where inline
 * HTML under "msg_html" takes precedence over a URL under "msg_href". When "red_link_click" is
 * true, clicked links go to the hosting activity if it implements WebViewClickListener.
 */
package app.dialog2

import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Dialog showing HTML content or a URL in a [WebView].
 */
class AlertWebViewDialogFragment : ConfirmDialog() {

    interface WebViewClickListener {

        fun onLinkClicked(url: String)
    }

    override fun buildDialog(args: Bundle?, builder: AlertDialog.Builder) {
        val activity = requireActivity()

        val view = WebView(activity)
        builder.setView(view)

        args?.let { bndl ->
            if (bndl.containsKey("red_link_click") && bndl.getBoolean("red_link_click")) {
                view.webViewClient = object : WebViewClient() {
                    // Returning true stops the WebView from loading the URL itself; when the
                    // activity is not a listener, false lets it navigate normally.
                    override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                        val listener = this@AlertWebViewDialogFragment.activity

                        return if (listener is WebViewClickListener) {
                            listener.onLinkClicked(urlString)
                            true
                        } else {
                            false
                        }
                    }
                }
            }

            // Only one source is loaded, so if both keys are present the URL is ignored.
            if (bndl.containsKey("msg_html")) {
                bndl.getString("msg_html")?.let {
                    view.loadData(it, "text/html", "utf-8")
                }
            } else if (bndl.containsKey("msg_href")) {
                bndl.getString("msg_href")?.let {
                    view.loadUrl(it)
                }
            }
        }
    }


    companion object {


    }

}
