/*
 * Shows an HTML file from the app's assets in a WebView. The fragment arguments name the file, and
 * can ask for a localized variant of it, which is used only when that asset exists.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import utils.AssetUtils

class AssetHtmlFragment : Fragment() {

    companion object

    private lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(ResourceIds.asset_html_fragment, container, false)
        webView = view.findViewById(AppResourceIds.webview)

        arguments?.let { args ->
            if (args.containsKey("asset.html")) {
                // The name is localized only when it splits on dots into exactly two parts:
                // "help.html" becomes getLocalizedName("help", ".html"). A name with no dot or
                // with several dots is loaded as given, and so is any localized name that
                // AssetUtils.exists rejects.
                var toLoad = args.getString("asset.html")!!
                val chkLoc = args.getBoolean("chk_loc", false)
                if (chkLoc) {
                    context?.assets?.let { assets ->
                        val tokens = toLoad.split(".")
                        if (tokens.size == 2) {
                            val localized = AssetUtils.getLocalizedName(tokens[0], ".${tokens[1]}")
                            if (AssetUtils.exists(assets, localized)) {
                                toLoad = localized
                            }
                        }
                    }
                }
                webView.loadUrl("file:///android_asset/$toLoad")
            }
        }

        return view
    }


}
