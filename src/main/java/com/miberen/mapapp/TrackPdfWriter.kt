/*
 * Lays out one PDF page from the top margin down: header text lines first, then each drawn view
 * scaled to the page's inner width and stacked below the last. Views that are unmeasured or not
 * visible are skipped. At the first view that would run past the bottom margin, it and all later
 * views are left off. The document is closed even when writing fails, and `done` runs only after a
 * successful write.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.view.View
import app.geo.MeasureValue
import app.geo.UnitConverter
import sensors.ElevationDataSet
import sensors.TrackInfo
import sensors.TrackMetrics
import java.io.File

/**
 * Writes a one-page A4 PDF of a track: its name, distance and elevation range, then the map, the
 * elevation profile and the speed chart as shown on the screen.
 */
class TrackPdfWriter {

    class Content(
        val info: TrackInfo,
        val metrics: TrackMetrics?,
        val elevation: ElevationDataSet?,
        val mapView: View,
        val elevationView: View,
        val speedView: View
    )

    /** Draws [content] into [file]; [done] gets the file once it is written. */
    fun write(ctx: Context, content: Content, file: File, done: (File) -> Unit) {
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create())
        val canvas = page.canvas
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 16f
        }
        /**
         * `y` is the current text baseline, and each drawn line moves it down.
         */
        var y = MARGIN + 16f
        canvas.drawText(content.info.name ?: "", MARGIN, y, text)
        text.textSize = 11f
        val units = MeasureValue()
        content.metrics?.let {
            y += 18f
            canvas.drawText(UnitConverter.formatDistance(it.distance, units).formatWithValue(ctx), MARGIN, y, text)
        }
        content.elevation?.takeIf { it.hasData() }?.let {
            y += 16f
            canvas.drawText(UnitConverter.formatMeters(it.minElevation, units).formatWithValue(ctx) + " / " +
                    UnitConverter.formatMeters(it.maxElevation, units).formatWithValue(ctx), MARGIN, y, text)
        }
        y += 10f
        for (v in listOf(content.mapView, content.elevationView, content.speedView)) {
            if (v.width == 0 || v.height == 0 || v.visibility != View.VISIBLE) continue
            // The inner width is 595 - 72 = 523 points, so a view 1046 px wide gets scale 0.5 and
            // a 600 px tall view fills 300 points.
            val scale = (PAGE_W - 2 * MARGIN) / v.width
            val h = v.height * scale
            if (y + h > PAGE_H - MARGIN) break
            // Save and restore keep this view's translate and scale from carrying over to the next
            // view.
            canvas.save()
            canvas.translate(MARGIN, y)
            canvas.scale(scale, scale)
            v.draw(canvas)
            canvas.restore()
            y += h + 10f
        }
        doc.finishPage(page)
        try {
            file.outputStream().use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        done(file)
    }

    private companion object {
        /**
         * These are A4 dimensions in PDF points (1/72 inch).
         */
        const val PAGE_W = 595
        const val PAGE_H = 842
        const val MARGIN = 36f
    }
}
