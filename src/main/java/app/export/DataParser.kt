package app.export

import android.content.Context
import android.net.Uri
import org.json.JSONException
import org.xml.sax.SAXException
import java.io.IOException
import java.io.InputStream

abstract class DataParser {
    @Throws(IOException::class, JSONException::class, SAXException::class)
    open fun parseUri(ctx: Context, dCol: TrackSink, uri: Uri, options: ImportOptions?) {
        val stream = ctx.contentResolver.openInputStream(uri)
        parseStream(ctx, dCol, stream, options)
    }

    /**
     * Parse the given stream.
     *
     * @param ctx Context
     * @param dCol TrackSink
     * @param stream InputStream
     * @param options ImportOptions
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    abstract fun parseStream(ctx: Context, dCol: TrackSink, stream: InputStream?, options: ImportOptions?)

    companion object
}
