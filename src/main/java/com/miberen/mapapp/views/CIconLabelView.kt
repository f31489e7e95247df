package com.miberen.mapapp.views

import android.content.Context

/** A building block view showing a value with its unit and an icon at the bottom left. */
class CIconLabelView(ctx: Context) : LabelView(ctx, null, true, true)
