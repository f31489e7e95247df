/*
 * Builds the settings screen for an AltitudeSettingsActivity. A ThemeWrapper, set by the
 * dark-theme flag, encloses a Surface and a Scaffold whose top bar is built by TopBarContent for
 * the same activity. The body is a padded, top-aligned, horizontally centred Column, and the
 * activity's own settings content fills it.
 */
package com.miberen.mapapp.jpc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import theme.ThemeWrapper

/**
 * Compose Content Lambda
 *
 * Wraps the content in a [ThemeWrapper].
 */
internal class ThemedContent(
    private val darkTheme: Boolean,
    private val activity: AltitudeSettingsActivity
) {
    /**
     * Because invoke is an operator, an instance can be called like a composable lambda, for
     * example ThemedContent(dark, activity)().
     */
    @Composable
    operator fun invoke() {
        ThemeWrapper(darkTheme = darkTheme) {
            Surface {
                Scaffold(
                    topBar = { TopBarContent(activity = activity)() }
                ) { paddingValues ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A full-width 16 dp gap sits above the settings content.
                        Spacer(modifier = Modifier
                            .fillMaxWidth()
                            .height(16.dp))
                        // The activity's SettingsContent supplies the screen body below the
                        // spacer.
                        activity.SettingsContent()
                    }
                }
            }
        }
    }
}
