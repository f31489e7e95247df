package com.miberen.mapapp.ui

/** Where a label sits horizontally against its anchor point. */
enum class HAlign { LEFT, CENTER, RIGHT }

/** Where a label sits vertically against its anchor point (BOTTOM: the point is at its bottom edge). */
enum class VAlign { TOP, CENTER, BOTTOM }
