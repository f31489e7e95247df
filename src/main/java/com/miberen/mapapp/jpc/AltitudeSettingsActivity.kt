package com.miberen.mapapp.jpc

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Chooses the reference of the altitudes shown (WGS84 ellipsoid or mean sea level) where the
 * location provider gives WGS84 altitudes; shows what is used.
 */
class AltitudeSettingsActivity : ComponentActivity() {

    private val viewModel by viewModels<TrimTrackViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val content = ThemedContent(night == Configuration.UI_MODE_NIGHT_YES, this)
        setContent { content() }
    }

    /** One choice per altitude setting, then the summary of the setting in use. */
    @Composable
    fun SettingsContent() {
        val selected = viewModel.selectedSetting.value ?: viewModel.altSettings.firstOrNull { it.selected }
        Column {
            for (setting in viewModel.altSettings) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.selectable(selected = setting == selected) { viewModel.selectAltSetting(setting) }
                ) {
                    RadioButton(selected = setting == selected, onClick = null)
                    Text(setting.label)
                }
            }
            Text(viewModel.summary.value)
        }
    }
}
