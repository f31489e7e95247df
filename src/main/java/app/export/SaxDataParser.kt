/*
 * Parses a stream with SAX and feeds the events to whatever handler the subclass returns from
 * createHandler, which in turn reports to the given TrackSink.
 */
package app.export

import android.content.Context
import app.geo.Logger
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

/**
 * Base class for all parsers that support SAX.
 *
 */
abstract class SaxDataParser : DataParser() {
    abstract fun createHandler(dCol: TrackSink, options: ImportOptions?): DefaultHandler?

    @Throws(IOException::class, SAXException::class)
    override fun parseStream(ctx: Context, dCol: TrackSink, stream: InputStream?, options: ImportOptions?) {
        try {
            // Handlers match on localName, which a parser that is not namespace-aware may leave
            // empty, so namespace awareness is needed.
            val parser = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
            parser.parse(stream, createHandler(dCol, options))
        } catch (pce: ParserConfigurationException) {
            // A parser configuration failure is only logged, so the sink gets no events and the
            // caller sees no error; IO and SAX errors still reach the caller.
            Logger.logException(pce)
        }
    }
}
