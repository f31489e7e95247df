/*
 * Wraps the Material top app bar in a class with an invoke operator, so a holder of an instance
 * draws the bar by calling it like a composable function. The title is read from the activity when
 * the bar is composed.
 */
package com.miberen.mapapp.jpc

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/** The top bar of a settings screen: its title and a back button that closes it. */
internal class TopBarContent(private val activity: AltitudeSettingsActivity) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { Text(activity.title.toString()) },
            navigationIcon = {
                IconButton(onClick = { activity.finish() }) {
                    // The back arrow and its description come from AppCompat's own resources, so
                    // no app resources are needed.
                    Icon(
                        painterResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material),
                        contentDescription = stringResource(androidx.appcompat.R.string.abc_action_bar_up_description)
                    )
                }
            }
        )
    }
}
