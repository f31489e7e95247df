/*
 * Parses a waypoint list from the stream with ListWaypointParser and adds each waypoint to the
 * sink; a null stream adds nothing.
 */
package app.export

import android.content.Context
import java.io.InputStream

class StreamWaypointImporter : DataParser() {
    override fun parseStream(ctx: Context, dCol: TrackSink, stream: InputStream?, options: ImportOptions?) {
        if (stream != null) {
            val wps = ListWaypointParser().parse(stream)
            for (wp in wps) {
                dCol.add(wp)
            }
        }
    }
}
