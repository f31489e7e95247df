package geo

import android.graphics.Matrix
import kotlin.math.sqrt

/** Reads the zoom of an image matrix: how many view pixels one image pixel covers. */
class ZoomHelper {
    private val values = FloatArray(9)

    /** The scale of [m] (rotation and skew left out); 1 shows the image at its own size. */
    fun zoomFor(m: Matrix): Float {
        m.getValues(values)
        val sx = values[Matrix.MSCALE_X]
        val ky = values[Matrix.MSKEW_Y]
        return sqrt(sx * sx + ky * ky)
    }
}
