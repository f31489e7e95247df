/*
 * Maps a flag bit field to display resource ids. Each getter tests flags in a fixed order through
 * BitFlags.has and returns the resource tied to the first match, or a default when none match.
 * Only the status getter needs a Context, and it uses it to ask whether track points were
 * recorded.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.BitFlags
import app.routes.TrackViewModel

object ResourceIdResolver {
    /**
     * If flags pass both checks, the earlier test wins because the chain stops at the first true
     * branch; the same holds for every getter here.
     */
    fun getPrimaryLabelRes(flags: Int): Int = if (BitFlags.has(flags, 16)) {
        DrawableResources.primaryLabelFlag16
    } else if (BitFlags.has(flags, 512)) {
        DrawableResources.primaryLabelFlag512
    } else {
        DrawableResources.primaryLabelDefault
    }

    fun getSecondaryLabelRes(flags: Int): Int = if (BitFlags.has(flags, 4)) {
        DrawableResources.secondaryLabelFlag4
    } else if (BitFlags.has(flags, 4096)) {
        DrawableResources.secondaryLabelFlag4096
    } else {
        DrawableResources.secondaryLabelDefault
    }

    fun getTertiaryLabelRes(flags: Int): Int = if (BitFlags.has(flags, 112)) {
        DrawableResources.tertiaryLabelMask112
    } else if (BitFlags.has(flags, 3584)) {
        DrawableResources.tertiaryLabelMask3584
    } else {
        DrawableResources.tertiaryLabelDefault
    }

    fun getFirstIconRes(flags: Int): Int = if (BitFlags.has(flags, 32)) {
        DrawableResources.firstIconFlag32
    } else if (BitFlags.has(flags, 512)) {
        DrawableResources.firstIconFlag512
    } else {
        DrawableResources.firstIconDefault
    }

    fun getSecondIconRes(flags: Int): Int = if (BitFlags.has(flags, 32)) {
        DrawableResources.secondIconFlag32
    } else if (BitFlags.has(flags, 1024)) {
        DrawableResources.secondIconFlag1024
    } else {
        DrawableResources.secondIconDefault
    }

    fun getStatusTextRes(ctx: Context, flags: Int): Int = if (BitFlags.has(flags, 2)) {
        DrawableResources.statusTextFlag2
    } else if (BitFlags.has(flags, 256)) {
        DrawableResources.statusTextFlag256
    } else if (BitFlags.has(flags, 128)) {
        DrawableResources.statusTextFlag128
    } else if (TrackViewModel.get(ctx).hasRecordedPoints()) {
        DrawableResources.statusTextRecorded
    } else {
        DrawableResources.statusTextDefault
    }
}
