/*
 * Inflates the licence layout and wires two tab buttons that swap the shown text. Accept and
 * decline are reported to the host activity only if it implements Refreshable.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * The licence agreement shown on the first start. Accepting tells the hosting activity (a
 * [Refreshable]) through onClose, declining through onRefresh. With the argument "euAdsConsentTab"
 * a second tab explains the ads consent asked for in the EU.
 */
class LicenseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_license, container, false)
        val text = root.findViewById<TextView>(R.id.lic_text)
        val tabLicense = root.findViewById<Button>(R.id.lic_tab_license)
        val tabConsent = root.findViewById<Button>(R.id.lic_tab_consent)

        // Missing arguments or a missing key count as false, which hides the tab row so only the
        // licence text can be shown.
        val showConsentTab = arguments?.getBoolean("euAdsConsentTab", false) == true
        val tabs = root.findViewById<View>(R.id.lic_tabs)
        tabs.visibility = if (showConsentTab) View.VISIBLE else View.GONE
        tabLicense.setOnClickListener { select(text, tabLicense, tabConsent, false) }
        tabConsent.setOnClickListener { select(text, tabLicense, tabConsent, true) }
        select(text, tabLicense, tabConsent, false)

        // Accept tells the host first and then removes this fragment. Decline leaves the fragment
        // in place, so the host decides what happens next.
        root.findViewById<Button>(R.id.lic_accept).setOnClickListener {
            (activity as? Refreshable)?.onClose()
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
        root.findViewById<Button>(R.id.lic_decline).setOnClickListener {
            (activity as? Refreshable)?.onRefresh()
        }
        return root
    }

    private fun select(text: TextView, tabLicense: Button, tabConsent: Button, consent: Boolean) {
        text.setText(if (consent) R.string.lic_ads_consent_text else R.string.lic_text)
        // The button of the shown tab is disabled: while the consent text shows, the licence tab
        // is enabled and the consent tab is not.
        tabLicense.isEnabled = consent
        tabConsent.isEnabled = !consent
    }
}
