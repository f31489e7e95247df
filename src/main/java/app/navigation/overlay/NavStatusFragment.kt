/*
 * Shows a status view for navigation in a LinearLayout found inside the fragment's container, and
 * animates it according to the latest navigation status. updateNavState passes the status to
 * applyNavState, which acts only when the status changes. OnRoute shows the view, and any other
 * status also sets its description text and fades the view in. The last applied status is saved as
 * its enum ordinal and applied again when the fragment is recreated. onCreateView must run before
 * any update, because it creates statusView and tvStatus.
 */
package app.navigation.overlay

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.geo.ViewAnimator2
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.ResourceIds
import navigation.NavigationState
import navigation.NavigationStatus

class NavStatusFragment : Fragment() {
    private var container: LinearLayout? = null
    private var statusView: View? = null
    /**
     * Assigned only in onCreateView, so calling applyNavState before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvStatus: TextView
    private var navState: NavigationStatus? = null
    /**
     * Only showStatusView and hideStatusView change this flag. applyNavState and removeStatusView
     * leave it unchanged.
     */
    private var attached = false

    private fun applyNavState(ctx: Context, navState: NavigationStatus) {
        // A repeated status does nothing, so two OnRoute updates in a row animate only once.
        if (this.navState == null || this.navState != navState) {
            if (navState == NavigationStatus.OnRoute) {
                // For OnRoute the text of tvStatus is left as it was.
                ViewAnimator2.show(ctx, statusView)
            } else {
                tvStatus.text = navState.getDescription(ctx)
                statusView?.also { statView ->
                    ViewAnimator2.showWithFade(ctx, statView)
                }
            }
            // Recorded after the view is updated, so onSaveInstanceState saves the status that is
            // on screen.
            this.navState = navState
        }
    }

    fun removeStatusView() {
        container?.removeView(statusView)
    }

    fun showStatusView() {
        if (attached) return

        context?.also { ctx ->
            statusView?.also { sv ->
                ViewAnimator2.show(ctx, sv)
                attached = true
            }
        }
    }

    fun hideStatusView() {
        if (!attached) return

        context?.also { ctx ->
            statusView?.also { sv ->
                sv.visibility = View.GONE
                attached = false
            }
        }
    }

    fun updateNavState(ctx: Context, navUpdateInfo: NavigationState) {
        applyNavState(ctx, navUpdateInfo.status)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a LinearLayout with this id in the container, nothing is inflated and statusView
        // stays null.
        val mapHost = container?.findViewById<LinearLayout>(AppResourceIds.d6) ?: return null

        this.container = mapHost

        // attachToRoot is false because the view is added to mapHost later, after its state is set
        // up.
        val view = inflater.inflate(ResourceIds.A2, mapHost, false).also {
            statusView = it
        }
        tvStatus = view.findViewById(AppResourceIds.q4)
        if (savedInstanceState == null) {
            view?.visibility = View.GONE
        } else {
            // -1 marks a bundle that has no saved status.
            val navStateOrd = savedInstanceState.getInt("navStateOrd", -1)
            if (navStateOrd != -1) {
                // The saved ordinal is used as an index into the current entries, so it relies on
                // the enum keeping the same order.
                val ns = NavigationStatus.entries[navStateOrd]
                context?.also { ctx ->
                    applyNavState(ctx, ns)
                }
            }
        }
        mapHost.addView(view)

        // The fragment returns no view of its own; its visible part is the status view added to
        // mapHost.
        return null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If no status was ever applied, nothing is saved and the restore path reads -1.
        navState?.also {
            outState.putInt("navStateOrd", it.ordinal)
        }
    }
}
