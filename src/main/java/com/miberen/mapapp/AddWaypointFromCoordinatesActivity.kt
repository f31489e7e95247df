/*
 * Lets the user type a coordinate as decimal lat/lon, degrees-minutes(-seconds), UTM, MGRS or a
 * registered projection, converts it to WGS84 and saves it as a new waypoint or as an edited
 * waypoint's new position. The format spinner swaps the input panel, then parseIfValid validates
 * on the main thread and parseCoordinatesAsync parses in the background. A successful parse stores
 * the point in coord, centers the map preview, shows details and selects the parse button. A
 * second press or the save item opens the name dialog, which is answered in onDialogPositive. Any
 * text edit or hemisphere touch deselects the button, so the next press parses again.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import common.R as CommonR
import app.routes.WaypointDatabase
import app.dialog2.ConfirmDialog
import app.dialog2.EnterMultiTextDialogFragment
import geocoding.AddressLookup
import app.geocode.NominatimReverseGeocoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.GeoPoint
import sensors.Waypoint as WaypointData
import org.json.JSONException
import org.json.JSONObject
import tilemapconfig.RequestConfigBuilder
import tilemaps.RequestConfig
import app.geo.Angle
import app.geo.BusyIndicator
import app.geo.ConnectivityHelper
import app.geo.CoordFormatManager
import util.CoordTypeInfo
import app.geo.CoordinateBase
import app.geo.DialogHelper
import app.geo.LocationUtil
import app.geo.MgrsConverter
import app.geo.UnitConverter
import app.geo.UtmConverter
import app.geo.ViewAnimator2
import app.geo.Logger.logException
import util.toErrorMessage
import validation.R as ValidationR
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Implements the editor, text and dialog listener interfaces itself, so every input field, the
 * done key and both dialog types call back into this one object. Dialogs are told apart by their
 * action codes: 123 for the unsaved-changes prompt from handleBack and 124 for the name dialog
 * from showSaveDialog.
 */
class AddWaypointFromCoordinatesActivity : AppCompatActivity(), TextView.OnEditorActionListener, TextWatcher,
    ConfirmDialog.ConfirmListener, EnterMultiTextDialogFragment.EnterMultiTextDialogListener {

    /**
     * The converters and the zone pattern are created on first use through the getters below, so a
     * session that never touches MGRS or UTM never builds them.
     */
    private val utmConverterLazy = lazy { UtmConverter() }
    private val mgrsConverterLazy = lazy { MgrsConverter() }
    /**
     * Accepts a one- or two-digit zone followed directly by one uppercase band letter from C to X,
     * with optional trailing spaces. For example "33U" and "33U  " match, while "33 U" and "33u"
     * do not.
     */
    private val utmZonePatternLazy = lazy { Pattern.compile("^(\\d{1,2})([C-X])\\s*$") }

    private val mgrsConverter: MgrsConverter
        get() = mgrsConverterLazy.value

    private val utmConverter: UtmConverter
        get() = utmConverterLazy.value

    private val utmZonePattern: Pattern
        get() = utmZonePatternLazy.value

    private lateinit var coordFormatSpinner: Spinner
    /**
     * Format currently chosen in the format spinner. It is null only before onCreate assigns it,
     * and several methods below dereference it with !! on that basis.
     */
    private var coordFormat: CoordTypeInfo? = null

    private lateinit var latLonRefSpinner: Spinner
    /**
     * Reference system for lat/lon input and display, chosen in latLonRefSpinner. It stays null
     * when no lat/lon projections are registered or no stored preference matched, and lat/lon
     * values are then used as WGS84 directly.
     */
    private var latLonRefSystem: CoordTypeInfo? = null

    /**
     * Format descriptors looked up from CoordFormatManager in onCreate and used to map the
     * default-format preference to a starting format.
     */
    private lateinit var latLonFormat: CoordTypeInfo
    private lateinit var latLonDmsFormat: CoordTypeInfo
    private lateinit var utmFormat: CoordTypeInfo
    private lateinit var mgrsFormat: CoordTypeInfo

    /**
     * Holds one child panel per input style. updateInputView picks the child by index: 0 decimal
     * lat/lon, 1 UTM zone with easting/northing, 2 MGRS, 3 degrees-minutes with optional seconds,
     * 4 generic.
     */
    private lateinit var inputViewFlipper: ViewFlipper
    private lateinit var utmZoneEditText: EditText
    private lateinit var latEditText: EditText
    private lateinit var lonEditText: EditText
    private lateinit var northingEditText: EditText
    private lateinit var eastingEditText: EditText
    private lateinit var mgrsEditText: EditText
    private lateinit var latDegEditText: EditText
    private lateinit var latMinEditText: EditText
    private lateinit var latSecEditText: EditText
    private lateinit var lonDegEditText: EditText
    private lateinit var lonMinEditText: EditText
    private lateinit var lonSecEditText: EditText
    private lateinit var latSecLabel: TextView
    private lateinit var lonSecLabel: TextView

    /**
     * Checked means south for latitude and west for longitude. parseDegMinSec negates the degrees
     * when a toggle is checked, and updateCoordinateFields checks the toggle for negative degrees.
     */
    private lateinit var latNsToggle: ToggleButton
    private lateinit var lonEwToggle: ToggleButton

    /**
     * Works as a two-step button. While not selected, a press validates and parses; a successful
     * parse selects it so the next press saves. Any text change or a touch on a hemisphere toggle
     * deselects it again.
     */
    private lateinit var parseButton: FloatingActionButton
    private lateinit var resultContainer: View
    private lateinit var adrTextView: TextView
    private lateinit var nameTextView: TextView
    private lateinit var coordTextView: TextView
    private lateinit var distTextView: TextView
    private lateinit var altTextView: TextView

    /**
     * Projection library used for every transform between WGS84 and registered projections; it is
     * obtained from the app components in onCreate.
     */
    private lateinit var projRegistry: CoordSystemLibrary

    /**
     * Entries of the format spinner. The built-in types from CoordFormatManager come first, then
     * one Proj4 entry for each registered projection that is not lat/lon based.
     */
    private val coordFormats = ArrayList<CoordTypeInfo>()

    private val pluginInputViews = HashMap<CoordTypeInfo, View>()

    /**
     * Lat/lon reference systems offered in latLonRefSpinner. When at least one is registered, an
     * EPSG 4326 entry is put at position 0 ahead of it.
     */
    private val refSystems = ArrayList<CoordTypeInfo>()

    /**
     * Uses six fixed decimals with a dot separator regardless of device locale, e.g. 8.5 becomes
     * "8.500000" and 48.1234567 becomes "48.123457".
     */
    private val coordDecimalFormat = DecimalFormat("##0.000000", DecimalFormatSymbols(Locale.US))

    private val geoNamesEnabled = true
    private val elevationEnabled = true

    /**
     * Set by the elevation response in parseCoordinatesAsync and passed to addWaypoint, so a new
     * waypoint carries an altitude only when a height arrived before saving.
     */
    private var hasAltitude = false

    private var altitude: Float = 0f

    /**
     * Last coordinate in WGS84. It is set by a successful parse, by the "coords.latlon" extra or
     * from saved instance state. While it is set, the save menu item is enabled and a back press
     * prompts. It is also re-rendered whenever the format or reference system changes.
     */
    private var coord: WaypointCoord? = null

    /**
     * Device location taken once in onCreate; when it is null, no distance is shown for parsed
     * points.
     */
    private var currentLocation: Location? = null

    /**
     * Scratch buffer for projRegistry.transform calls in this class. Index 0 holds x
     * (longitude or easting) and index 1 holds y (latitude or northing). Each transform overwrites
     * it, so read both values straight after the call.
     */
    private val projectedBuffer = DoubleArray(2)

    /**
     * Reused output for MGRS parsing; parseMgrs copies its latitude and longitude into a new
     * WaypointCoord straight away.
     */
    private val mgrsResult = GeoPoint()

    /**
     * Non-null when the activity was started with a "wp.id" extra. Saving then moves this waypoint
     * to coord instead of creating a new one.
     */
    private var editedWaypoint: WaypointData? = null

    /**
     * Stays true until onCreate finds a registered lat/lon projection. While true, the reference
     * spinner stays hidden and no reference transforms are applied.
     */
    private var isNoRefSystems = true

    private lateinit var contextHelper: ContextHolder

    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    private var mapPreviewImage: ImageViewWRecycle? = null

    /**
     * Folder for new waypoints; it is -1 unless the "folderId" extra supplies one.
     */
    private var folderId = -1L

    /**
     * Name and description suggestions for the save dialog.
     */
    private fun buildCoordSuggestions(coord: WaypointCoord): Pair<String, String> {
        // When an address is present, its first part is suggested as the name and a version
        // shortened with limit 32 as the description. The address is filled in later by the
        // lookup, on the same object that coord holds. Without an address, the suggestions are the
        // next free waypoint name from the database and the point formatted in the current format
        // and reference system.
        return if (!coord.address.isNullOrBlank()) {
            val addr = NominatimReverseGeocoder.firstPart(coord.address) ?: ""
            val dbStreetName = NominatimReverseGeocoder.shortenAddress(coord.address, 32) ?: ""
            Pair(addr, dbStreetName)
        } else {
            val nextName = WaypointDatabase.getInstance(this).getNextWaypointName("")
            val cf = createFormatterFor(coordFormat!!, latLonRefSystem)
            val coordText = cf.formatLatLon(coord.lat, coord.lon)
            Pair(nextName, coordText)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputViewFlipper.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun hideResultContainer() {
        ViewAnimator2.hideCircular(resultContainer)
    }

    /**
     * Writes a WGS84 point into the input fields of the current format, so switching formats shows
     * the same location. It returns silently when no format is set and for types without a branch,
     * such as Generic and Plugin. updateFieldsSafely catches IllegalArgumentException from these
     * conversions.
     */
    private fun updateCoordinateFields(srcLat: Double, srcLon: Double) {
        var lat = srcLat
        var lon = srcLon
        val formatType = coordFormat?.type ?: return

        when (formatType) {
            CoordTypeInfo.Type.LatLon -> {
                if (!isNoRefSystems && latLonRefSystem != null) {
                    // Forward transform from WGS84 into the reference system. x is longitude and y
                    // is latitude, so the results are read back with index 1 as latitude and index
                    // 0 as longitude.
                    projRegistry.transform(latLonRefSystem!!.projId, lon, lat, projectedBuffer, false, false)
                    latEditText.setText(coordDecimalFormat.format(projectedBuffer[1]))
                    lonEditText.setText(coordDecimalFormat.format(projectedBuffer[0]))
                } else {
                    latEditText.setText(coordDecimalFormat.format(lat))
                    lonEditText.setText(coordDecimalFormat.format(lon))
                }
            }
            CoordTypeInfo.Type.LatLonDegMin, CoordTypeInfo.Type.LatLonDegMinSec -> {
                if (!isNoRefSystems && latLonRefSystem != null) {
                    projRegistry.transform(latLonRefSystem!!.projId, lon, lat, projectedBuffer, false, false)
                    lon = projectedBuffer[0]
                    lat = projectedBuffer[1]
                }

                // DEGMIN asks Angle for decimal minutes. Both formats still write the seconds
                // field, which setSecondsVisible hides for DEGMIN.
                val outType = when (coordFormat!!.type) {
                    CoordTypeInfo.Type.LatLonDegMin -> Angle.Format.DEGMIN
                    else -> Angle.Format.DEGMINSEC
                }
                // Uses the single companion Angle, which each setValue overwrites, so every
                // component is read right after its own setValue.
                val a = angle
                // latitude
                a.setValue(lat)
                var i = a.getDegrees()
                // The sign moves into the toggle and the field holds the magnitude. For example,
                // degrees -33 show as 33 with the toggle checked, and parseDegMinSec turns that
                // back into -33.
                latNsToggle.isChecked = i < 0
                latDegEditText.setText(abs(i).toString())
                latMinEditText.setText(a.getMinutes(outType))
                latSecEditText.setText(a.getSeconds())

                // longitude
                a.setValue(lon)
                i = a.getDegrees()
                lonEwToggle.isChecked = i < 0
                lonDegEditText.setText(abs(i).toString())
                lonMinEditText.setText(a.getMinutes(outType))
                lonSecEditText.setText(a.getSeconds())
            }
            CoordTypeInfo.Type.MGRS -> {
                // A local converter with a space separator, so the shared mgrsConverter used for
                // parsing and validation keeps its own settings.
                val mgrsConverter = MgrsConverter()
                mgrsConverter.setSeparator(" ")
                mgrsEditText.setText(mgrsConverter.formatMgrs(lat, lon))
            }
            CoordTypeInfo.Type.UTM -> {
                val utmCoord = CoordinateBase()
                val utmConverter = UtmConverter()
                utmConverter.fromLatLon(lat, lon, utmCoord)
                // Zone and band are joined without a space, so zone 33 and band U give "33U",
                // which splitUtmZone accepts again; a null band gives just the zone. Easting and
                // northing are floored to whole metres, e.g. 500123.9 becomes 500123.
                utmZoneEditText.setText("${utmCoord.zone()}${utmCoord.band() ?: ""}")
                eastingEditText.setText(Math.floor(utmCoord.easting()).toInt().toString())
                northingEditText.setText(Math.floor(utmCoord.northing()).toInt().toString())
            }
            CoordTypeInfo.Type.Proj4 -> {
                projRegistry.transform(
                    coordFormat!!.projId,
                    lon,
                    lat,
                    projectedBuffer,
                    false,
                    false
                )
                // Projected values get two decimals with a dot separator, e.g. 12345.678 shows as
                // 12345.68.
                val df = DecimalFormat("##0.00", DecimalFormatSymbols(Locale.US))
                eastingEditText.setText(df.format(projectedBuffer[0]))
                northingEditText.setText(df.format(projectedBuffer[1]))
            }
            else -> return
        }
    }

    /**
     * Latitude is limited to ±85 and longitude to ±180, with both bounds inclusive. Lat 85.0
     * passes, 85.1 fails, and a null coord fails.
     */
    private fun isValidCoord(coord: WaypointCoord?): Boolean {
        return (coord != null
                && !(85.0 < coord.lat)
                && !(-85.0 > coord.lat)
                && !(180.0 < coord.lon) && !(-180.0 > coord.lon))
    }

    /**
     * Returns false so the touch still reaches the toggle. Only the parse button's selected state
     * is reset, which forces a new parse after a hemisphere change.
     */
    private fun onParseTouch(v: View, event: MotionEvent): Boolean {
        if (parseButton.isSelected) {
            parseButton.isSelected = false
        }
        return false
    }

    /**
     * Not selected: validate and parse. Selected while editing: write the position and close.
     * Selected for a new waypoint: stop when checkWaypointLimit returns true, otherwise ask for a
     * name.
     */
    private fun onParseClick(v: View) {
        if (!parseButton.isSelected) {
            parseIfValid()
        } else if (editedWaypoint != null) {
            saveWaypoint()
            finishActivity()
        } else {
            if (AppStorageHelper.checkWaypointLimit(this)) return

            showSaveDialog(coord)
        }
    }

    /**
     * Each type handled by parseCoordinatesAsync parses the current field contents. The null
     * argument is used only as the result for types that method has no parser for.
     */
    private fun dispatchParse() {
        val coordType = coordFormat
        if (coordType?.type == CoordTypeInfo.Type.Plugin) {
            pluginInputViews[coordType]
        } else {
            parseCoordinatesAsync(null)
        }
    }

    /**
     * Execute parsing related and synchronous operations.
     * This can take some time so this has to be executed async using background threads.
     */
    private fun parseCoordinatesAsync(f: WaypointCoord?) {
        // Connectivity is sampled once, before parsing. The address and elevation lookups below
        // run only if the device was online at that moment.
        val isOnline = ConnectivityHelper.isOnline(this)
        val coordType = coordFormat ?: return

        // The busy indicator is switched off in the finally block below and the button is
        // re-enabled after parsing, whether or not the parse succeeds.
        BusyIndicator.refresh(this, true)
        parseButton.isEnabled = false
        adrTextView.visibility = View.GONE
        altTextView.visibility = View.GONE

        when (coordType.type) {
            // Old errors are cleared first because only the MGRS and UTM fields get an error
            // message when parsing fails below.
            CoordTypeInfo.Type.MGRS -> mgrsEditText.error = null
            CoordTypeInfo.Type.UTM -> utmZoneEditText.error = null
            else -> {}
        }

        CoroutineScope(Dispatchers.Main).launch {
            // Parsing and the reference transform run on Dispatchers.Default; the result comes
            // back to the main dispatcher before any view changes below.
            val parsedCoord = withContext(Dispatchers.Default) {
                val parsed = when (coordType.type) {
                    CoordTypeInfo.Type.LatLon ->
                        parseLatLon(lonEditText.text.toString(), latEditText.text.toString())
                    CoordTypeInfo.Type.LatLonDegMin, CoordTypeInfo.Type.LatLonDegMinSec -> parseDegMinSec(
                        lonDegEditText.text.toString(),
                        lonMinEditText.text.toString(),
                        lonSecEditText.text.toString(),
                        latDegEditText.text.toString(),
                        latMinEditText.text.toString(),
                        latSecEditText.text.toString()
                    )
                    CoordTypeInfo.Type.MGRS -> parseMgrs(mgrsEditText.text.toString())
                    CoordTypeInfo.Type.UTM -> parseUtm(
                        utmZoneEditText.text.toString(),
                        eastingEditText.text.toString(),
                        northingEditText.text.toString()
                    )
                    // When reached through parseIfValid, the default branch of validateInput has
                    // already checked that both fields parse as numbers.
                    CoordTypeInfo.Type.Proj4 -> projectToLatLon(
                        coordType,
                        eastingEditText.text.toString().toDouble(),
                        northingEditText.text.toString().toDouble()
                    )
                    else -> f
                }

                // lat/lon input given in a reference system is converted back to WGS84
                val refSystem = latLonRefSystem
                // Uses its own buffer rather than projectedBuffer. The fifth argument is true
                // here, as in projectToLatLon, while the display code in updateCoordinateFields
                // passes false. The rebuilt WaypointCoord has the default name.
                if (parsed != null && !isNoRefSystems && coordType.isLatLon && refSystem != null) {
                    val buffer = DoubleArray(2)
                    projRegistry.transform(refSystem.projId, parsed.lon, parsed.lat, buffer, true, false)
                    WaypointCoord(buffer[1], buffer[0])
                } else {
                    parsed
                }
            }

            try {
                parseButton.isEnabled = true

                // A null result means the text could not be parsed and gets the generic error. A
                // non-null but out-of-range result gets the range error. Either way the button
                // stays deselected, so the next press parses again.
                if (parsedCoord == null || !isValidCoord(parsedCoord)) {
                    hideResultContainer()

                    val msgId = if (parsedCoord != null) ValidationR.string.error_range else CommonR.string.error

                    when (coordType.type) {
                        CoordTypeInfo.Type.MGRS -> mgrsEditText.error = getString(msgId)
                        CoordTypeInfo.Type.UTM -> utmZoneEditText.error = getString(msgId)
                        else -> {}
                    }
                    parseButton.isSelected = false
                } else {
                    // coord keeps this same object, so an address set later by the lookup callback
                    // also reaches buildCoordSuggestions.
                    coord = parsedCoord
                    parseButton.isSelected = true

                    val imgBitmap: Bitmap? = withContext(Dispatchers.IO) {
                        null
                    }

                    if (imgBitmap != null) {
                        mapPreviewImage?.setImageBitmap(imgBitmap)
                    }
                    mapPreviewFragment.getMapEventHandler().centerOn(parsedCoord.lat, parsedCoord.lon)
                    mapPreviewFragment.getMapEventHandler().refresh()

                    hideKeyboard()
                    showResultContainer()
                    parseButton.isEnabled = true
                    // Every WaypointCoord starts with a default name, and projectToLatLon replaces
                    // it with the projection label, so this usually shows one of the two.
                    if (parsedCoord.name != null) {
                        nameTextView.text = parsedCoord.name
                    }

                    // Shows the parsed point in the selected format and reference system rather
                    // than echoing the raw input.
                    val cf = createFormatterFor(coordFormat!!, latLonRefSystem)
                    val txt = cf.formatLatLon(parsedCoord.lat, parsedCoord.lon)
                    coordTextView.text = txt
                    // getDistanceText caches its text on the first call, so the distance refers to
                    // the location passed that first time.
                    currentLocation?.let {
                        distTextView.text = parsedCoord.getDistanceText(this@AddWaypointFromCoordinatesActivity, it)
                        distTextView.visibility = View.VISIBLE
                    }

                    if (isOnline) {
                        if (geoNamesEnabled) {
                            AddressLookup.lookup(this@AddWaypointFromCoordinatesActivity, parsedCoord.lat, parsedCoord.lon) { address ->
                                if (address != null) {
                                    parsedCoord.address = address
                                    adrTextView.text = address
                                    adrTextView.visibility = View.VISIBLE
                                }
                            }
                        }

                        if (elevationEnabled) {
                            ElevationApi.requestAtLocation(
                                this@AddWaypointFromCoordinatesActivity,
                                parsedCoord.lat, parsedCoord.lon,
                                { json: JSONObject ->
                                    try {
                                        // Reads the height from the first element of the "result"
                                        // array. A missing array or element throws JSONException,
                                        // which is logged and leaves the altitude fields
                                        // unchanged.
                                        val result = json.getJSONArray("result").getJSONObject(0)
                                        if (result != null && result.has("height")) {
                                            altitude = result.getDouble("height").toFloat()
                                            hasAltitude = true
                                            altTextView.text = StringBuilder(getString(CommonR.string.altitude))
                                                .append(": ")
                                                .append(UnitConverter.formatMeters(altitude.toDouble(), null).format(applicationContext))
                                                .toString()
                                            altTextView.visibility = View.VISIBLE
                                        }
                                    } catch (e: JSONException) {
                                        logException(e)
                                    }
                                },
                                object : ErrorCallback {
                                    override fun onError(errorCode: ErrorCallback.ErrorCode, message: String?) {}
                                }
                            )
                        }
                    }

                    val imm =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    if (imm.isActive) {
                        imm.hideSoftInputFromWindow(parseButton.windowToken, 0)
                    }
                }
            } finally {
                BusyIndicator.refresh(this@AddWaypointFromCoordinatesActivity, false)
            }
            // Runs after the busy indicator is cleared, so onPrepareOptionsMenu re-evaluates the
            // save item against the new coord.
            invalidateOptionsMenu()
        }
    }

    /**
     * Lenient number reader. It trims the text, accepts a comma as decimal separator and returns
     * 0.0 for unparsable text, e.g. " 12,5" gives 12.5 and "" gives 0.0.
     */
    private fun parseDecimal(ds: String): Double {
        var d = 0.0
        try {
            val ns = ds.trim()
            d = ns.replace(',', '.').toDouble()
        } catch (e: NumberFormatException) {
        }
        return d
    }

    /**
     * Returns the trimmed integer, or 0 when the text is empty or not an integer, e.g. "7 " gives
     * 7 and "7.5" gives 0.
     */
    private fun parseInt(s: String): Int {
        var i = 0
        try {
            i = s.trim().toInt()
        } catch (e: NumberFormatException) {
        }
        return i
    }

    /**
     * Each value is first tried as a plain decimal. If that throws NumberFormatException, it is
     * read in the notation Angle.parseFormatted accepts. The result is null when both fail or the
     * latitude is outside ±85, and latitude is checked before longitude is read.
     */
    private fun parseLatLon(lonString: String, latString: String): WaypointCoord? {
        val lat = try {
            Angle.parseDecimal(latString).toDecimal()
        } catch (ee: NumberFormatException) {
            try {
                Angle.parseFormatted(latString).toDecimal()
            } catch (e: NumberFormatException) {
                return null
            }
        }
        if (!isLatValid(lat)) {
            return null
        }

        return parseLatLonRest(lat, lonString)
    }

    /**
     * Parses longitude in the same two steps, limited to ±180. The coordinate is built only when
     * both values pass.
     */
    private fun parseLatLonRest(lat: Double, lonString: String): WaypointCoord? {
        val lon = try {
            Angle.parseDecimal(lonString).toDecimal()
        } catch (ee: NumberFormatException) {
            try {
                Angle.parseFormatted(lonString).toDecimal()
            } catch (e: NumberFormatException) {
                return null
            }
        }
        if (!isLonValid(lon)) {
            return null
        }

        return WaypointCoord(lat, lon)
    }

    private fun parseDegMinSec(
        lonDecString: String,
        lonMinString: String,
        lonSecString: String,
        latDecString: String,
        latMinString: String,
        latSecString: String,
    ): WaypointCoord? {

        // Empty or invalid fields count as 0, so blank minutes and seconds mean whole degrees. The
        // hemisphere sign is applied to the degrees only, and Angle combines it with the minutes
        // and seconds.
        var latDeg = parseInt(latDecString)
        val latMin = parseDecimal(latMinString)
        val latSec = parseDecimal(latSecString)
        if (latNsToggle.isChecked) {
            latDeg = -latDeg
        }
        val a = Angle(latDeg, latMin, latSec)
        val lat = a.toDecimal()
        if (!isLatValid(lat)) {
            return null
        }

        var lonDeg = parseInt(lonDecString)
        val lonMin = parseDecimal(lonMinString)
        val lonSec = parseDecimal(lonSecString)
        if (lonEwToggle.isChecked) {
            lonDeg = -lonDeg
        }
        val b = Angle(lonDeg, lonMin, lonSec)
        val lon = b.toDecimal()
        if (!isLonValid(lon)) {
            return null
        }
        return WaypointCoord(lat, lon)
    }

    /**
     * Any exception from the converter is logged and turned into null, which parseCoordinatesAsync
     * reports as the generic error.
     */
    private fun parseMgrs(mgrs: String): WaypointCoord? {
        return try {
            mgrsConverter.parse(mgrs, mgrsResult)
            WaypointCoord(mgrsResult)
        } catch (e: Exception) {
            logException(e)
            null
        }
    }

    private fun projectToLatLon(
        coordType: CoordTypeInfo,
        easting: Double,
        northing: Double
    ): WaypointCoord {

        // Transforms (easting, northing) into WGS84, reading index 1 back as latitude and index 0
        // as longitude. The projection's label becomes the point's name.
        projRegistry.transform(coordType.projId, easting, northing, projectedBuffer, true, false)

        val c = WaypointCoord(projectedBuffer[1], projectedBuffer[0])
        val refSystemName = projRegistry.getLabel(this, coordType.projId)
        c.name = refSystemName

        return c
    }

    /**
     * Rebuilds a single space-separated string for the UTM converter. For example, zone "33U" with
     * easting 500000 and northing 5400000 becomes "33 U 500000 5400000". An invalid zone returns
     * null before the converter runs; converter exceptions are logged and also give null.
     */
    private fun parseUtm(utmZone: String, eastingString: String, northingString: String): WaypointCoord? {
        val utmZoneArr = splitUtmZone(utmZone) ?: return null

        val coordStr = "${utmZoneArr[0]} ${utmZoneArr[1]} $eastingString $northingString"

        return try {
            val gp = GeoPoint()
            utmConverter.parseUtm(coordStr, gp)
            WaypointCoord(gp)
        } catch (e: Exception) {
            logException(e)
            null
        }
    }

    /**
     * Returns the zone number and the band letter, or null when the text does not match
     * utmZonePattern or the zone is not one of the 60 UTM zones.
     */
    private fun splitUtmZone(utmZone: String): Array<String>? {
        val m = utmZonePattern.matcher(utmZone)
        // The zone must be 1 to 60: "60C" passes, while "0C" and "61C" give null.
        return if (!m.matches() || m.groupCount() < 2 || m.group(1)!!.toInt() !in 1..60) {
            null
        } else {
            arrayOf(m.group(1)!!, m.group(2)!!)
        }
    }

    /**
     * Update fields. In case of an exception the error is shown in a dialog.
     *
     * @return `true` if no error.
     */
    private fun updateFieldsSafely(lat: Double, lon: Double): Boolean {
        // Only IllegalArgumentException is caught. The dialog shows its message with the negative
        // button hidden, and fields written before the failure keep their new text.
        try {
            updateCoordinateFields(lat, lon)
        } catch (e: IllegalArgumentException) {
            val errDlg = ConfirmDialog()
            val args = Bundle()
            args.putString("title", getString(CommonR.string.error))
            args.putString("msg", e.toErrorMessage())
            args.putBoolean("bt.neg.visible", false)

            errDlg.arguments = args
            DialogHelper.showDialog(this, errDlg)
            return false
        }
        return true
    }

    /**
     * Puts the error on the surrounding TextInputLayout when the field's direct parent is one,
     * otherwise on the EditText itself; null clears it.
     */
    private fun setFieldError(editText: EditText, err: String?) {
        val layout = editText.parent
        if (layout != null && layout is TextInputLayout) {
            layout.error = err
        } else {
            editText.error = err
        }
    }

    /**
     * Hides the seconds fields through their parent containers together with the labels, so
     * degrees-minutes and degrees-minutes-seconds can share flipper child 3.
     */
    private fun setSecondsVisible(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        (latSecEditText.parent as ViewGroup).visibility = visibility
        (lonSecEditText.parent as ViewGroup).visibility = visibility
        latSecLabel.visibility = visibility
        lonSecLabel.visibility = visibility
    }

    private fun showResultContainer() {
        ViewAnimator2.showCircular(resultContainer)
    }

    private fun showSaveDialog(coord: WaypointCoord?) {
        // The suggestions need a coordinate; callers pass coord after a parse or an intent extra
        // has set it.
        val suggestions = buildCoordSuggestions(coord!!)

        val dialog = EnterMultiTextDialogFragment()
        val args = Bundle()
        args.putString("title", getString(R.string.save_waypoint))
        // Action 124 identifies this name dialog. The two text fields follow the text.hints order,
        // name then description, with one and two lines. Their results arrive in onDialogPositive.
        args.putInt("action", 124)
        args.putString("bt.pos.txt", getString(R.string.ok))

        args.putStringArray("text.hints", arrayOf<String>(getString(CommonR.string.name), getString(CommonR.string.description)))
        args.putStringArray("text.sugs", arrayOf(suggestions.first, suggestions.second))
        args.putIntArray("lines", intArrayOf(1, 2))

        dialog.arguments = args
        DialogHelper.showDialog(this, dialog)
    }

    /**
     * Switching format re-renders the current coord in the new fields. For example, a parsed
     * decimal point reappears as zone, easting and northing after choosing UTM.
     */
    private fun setCoordFormat(coordFormatType: CoordTypeInfo) {
        coordFormat = coordFormatType

        updateInputView()

        coord?.let { c ->
            updateFieldsSafely(c.lat, c.lon)
        }
    }

    /**
     * The flipper child indices must match the panels listed at inputViewFlipper. DegMin and
     * DegMinSec change the child only when needed, keep the shared panel, and differ only in
     * whether the seconds are visible.
     */
    private fun updateInputView() {
        val crdT = coordFormat!!.type
        when (crdT) {
            CoordTypeInfo.Type.LatLon -> {
                inputViewFlipper.displayedChild = 0
                latEditText.requestFocus()
            }

            CoordTypeInfo.Type.LatLonDegMin -> {
                if (inputViewFlipper.displayedChild != 3) {
                    inputViewFlipper.displayedChild = 3
                }
                setSecondsVisible(false)
            }

            CoordTypeInfo.Type.LatLonDegMinSec -> {
                if (inputViewFlipper.displayedChild != 3) {
                    inputViewFlipper.displayedChild = 3
                }
                setSecondsVisible(true)
            }

            CoordTypeInfo.Type.MGRS -> {
                inputViewFlipper.displayedChild = 2
                mgrsEditText.requestFocus()
            }

            CoordTypeInfo.Type.UTM -> {
                inputViewFlipper.displayedChild = 1
                utmZoneEditText.requestFocus()
            }

            CoordTypeInfo.Type.Proj4 -> {
                // lat/lon based types use the lat/lon input when reference systems are available
                if (!isNoRefSystems && coordFormat!!.isLatLon) {
                    inputViewFlipper.displayedChild = 0
                    latEditText.requestFocus()
                } else {
                    inputViewFlipper.displayedChild = 1
                    eastingEditText.requestFocus()
                }
            }

            CoordTypeInfo.Type.Generic -> {
                inputViewFlipper.displayedChild = 4
            }

            CoordTypeInfo.Type.Plugin -> {
                inputViewFlipper.displayedChild = coordFormat!!.viewIndex
            }

            else -> {
                if (!isNoRefSystems && coordFormat!!.isLatLon) {
                    inputViewFlipper.displayedChild = 0
                    latEditText.requestFocus()
                } else {
                    inputViewFlipper.displayedChild = 1
                    eastingEditText.requestFocus()
                }
            }
        }

        // When reference systems exist, the reference spinner is shown only for lat/lon formats.
        // It is moved to the current reference system when that system is in refSystems.
        if (!isNoRefSystems) {
            if (coordFormat!!.isLatLon && refSystems.size > 0) {
                latLonRefSpinner.visibility = View.VISIBLE
                if (latLonRefSystem != null) {
                    val pos = refSystems.indexOf(latLonRefSystem!!)
                    if (pos != -1) {
                        latLonRefSpinner.setSelection(pos)
                    }
                }
            } else {
                latLonRefSpinner.visibility = View.GONE
            }
        }
    }

    /**
     * A reference change re-renders coord, so the displayed numbers are expressed in the newly
     * chosen reference system.
     */
    private fun setLatLonRefSystem(latLonRefSystem: CoordTypeInfo) {
        this.latLonRefSystem = latLonRefSystem
        updateInputView()

        coord?.let { c ->
            updateFieldsSafely(c.lat, c.lon)
        }
    }

    /**
     * Only moves the edited waypoint to coord; its name and other stored data stay as they are. It
     * does nothing unless both editedWaypoint and coord are set.
     */
    private fun saveWaypoint() {
        val wp = editedWaypoint ?: return

        val coord = this.coord ?: return
        val db = WaypointDatabase.getInstance(this)
        wp.setPosition(coord.lat, coord.lon)
        db.updateWaypoint(wp)
    }

    /**
     * Convert number from text into double and do the range validation.
     *
     * @return `true` if input is valid.
     */
    private fun validateRange(et: EditText, min: Double = -Double.MAX_VALUE, max: Double = Double.MAX_VALUE): Boolean {
        val s = et.text.toString()
        return try {
            val d = s.toDouble()
            validateValue(et, d, min, max)
        } catch (e: NumberFormatException) {
            val idStr = if (s.isEmpty()) ValidationR.string.error_empty else ValidationR.string.error_number
            val msg = getString(idStr)
            et.error = msg
            false
        }
    }

    /**
     * Bounds are inclusive: with -85 to 85, 85 passes and 86 gets the range error. A passing value
     * clears any earlier error on the field.
     */
    private fun validateValue(et: EditText, value: Double, min: Double, max: Double): Boolean {
        try {
            if (value < min) {
                setFieldError(et, getString(ValidationR.string.error_range))
                return false
            }
            if (value > max) {
                setFieldError(et, getString(ValidationR.string.error_range))
                return false
            }
        } catch (e1: NumberFormatException) {
            setFieldError(et, getString(ValidationR.string.error_number))
            return false
        }

        setFieldError(et, null)
        return true
    }

    private fun validateInput(): Boolean {
        // Pre-checks the fields of the current format on the main thread before dispatchParse. On
        // failure the offending field shows an error and nothing is parsed.
        when (coordFormat!!.type) {
            CoordTypeInfo.Type.LatLon -> {
                // Both values are range-checked as plain decimals, then parsed again by
                // parseLatLon to reject anything that parser refuses.
                if (!validateRange(latEditText, -85.0, 85.0)) {
                    return false
                }
                if (!validateRange(lonEditText, -180.0, 180.0)) {
                    return false
                }
                val latStr = latEditText.text.toString()
                if (parseLatLon(lonEditText.text.toString(), latStr) == null) {
                    latEditText.error = getString(ValidationR.string.error_number)
                    return false
                }
                return true
            }

            CoordTypeInfo.Type.LatLonDegMin, CoordTypeInfo.Type.LatLonDegMinSec -> {
                // Only the degree fields are checked here; parseDegMinSec reads minutes and
                // seconds leniently. A typed negative degree is turned into its magnitude with the
                // matching hemisphere toggle checked. For example, "-12" for longitude becomes 12
                // with west selected.
                val lonDegStr = lonDegEditText.text.toString()
                try {
                    val lonDeg = lonDegStr.toInt()
                    if (!validateValue(lonDegEditText, lonDeg.toDouble(), -180.0, 180.0)) {
                        return false
                    }
                    if (lonDeg < 0) {
                        lonEwToggle.isChecked = true
                        lonDegEditText.setText((-lonDeg).toString())
                    }
                } catch (e: NumberFormatException) {
                    lonDegEditText.error = e.toErrorMessage()
                    return false
                }

                val latDegStr = latDegEditText.text.toString()
                try {
                    val latDeg = latDegStr.toInt()
                    if (!validateValue(latDegEditText, latDeg.toDouble(), -85.0, 85.0)) {
                        return false
                    }
                    if (latDeg < 0) {
                        latNsToggle.isChecked = true
                        latDegEditText.setText((-latDeg).toString())
                    }
                } catch (e: NumberFormatException) {
                    latDegEditText.error = e.toErrorMessage()
                    return false
                }
                return true
            }

            CoordTypeInfo.Type.MGRS -> {
                // The shared converter both checks the text and supplies the error text shown when
                // it is invalid.
                val valid = mgrsConverter.isValid(mgrsEditText.text.toString())
                mgrsEditText.error = if (!valid) mgrsConverter.getMessage(this) else null
                return valid
            }

            CoordTypeInfo.Type.UTM -> {
                // Only the zone is checked here; easting and northing are left to the UTM
                // converter in parseUtm.
                if (splitUtmZone(utmZoneEditText.text.toString()) == null) {
                    utmZoneEditText.error = getString(ValidationR.string.error_number)
                    return false
                }
                return true
            }

            CoordTypeInfo.Type.Plugin -> return true

            else -> return validateRange(northingEditText) && validateRange(eastingEditText)
        }
    }

    /**
     * Uses the same inclusive ±85 latitude bound as isValidCoord and validateInput.
     */
    private fun isLatValid(lat: Double): Boolean {
        return !(lat > 85.0) && !(lat < -85.0)
    }

    private fun isLonValid(lon: Double): Boolean {
        return !(lon > 180.0) && !(lon < -180.0)
    }

    /**
     * The description entered in the name dialog is stored as the waypoint's address. The insert
     * runs on the IO dispatcher, and the toast and finish run back on the main dispatcher.
     */
    private fun saveNamedWaypoint(c: WaypointCoord?, name: String, address: String?) {
        if (c == null) {
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            val wp: WaypointData = withContext(Dispatchers.IO) {
                WaypointDatabase.getInstance(this@AddWaypointFromCoordinatesActivity)
                    .addWaypoint(name, address, c.lat, c.lon, hasAltitude, altitude, folderId)
            }
            Toast.makeText(
                this@AddWaypointFromCoordinatesActivity,
                getString(R.string.waypoint_saved, wp.name),
                Toast.LENGTH_SHORT
            ).show()

            finish()
        }
    }

    private fun handleBack() {
        // When editing, the position is written silently and the activity closes. For a new point
        // below the waypoint limit, action 123 asks whether to save or discard and the activity
        // stays open. With no coord, or with the limit reached, the activity closes directly.
        if (coord != null) {
            if (editedWaypoint != null) {
                saveWaypoint()
            } else if (!AppStorageHelper.isWaypointLimitReached(this)) {
                val df = ConfirmDialog()
                val args = Bundle()
                args.putString("bt.pos.txt", getString(R.string.save))
                args.putString("bt.neg.txt", getString(R.string.discard))
                args.putString("title", getString(R.string.unsaved_changes))
                args.putString("msg", getString(R.string.save_changes))
                args.putInt("action", 123)

                df.arguments = args
                DialogHelper.showDialog(this, df)

                return
            }
        }
        finishActivity()
    }

    private fun parseIfValid() {
        // Shared by the parse button and the keyboard done action.
        if (!validateInput()) {
            return
        }
        dispatchParse()
    }

    /**
     * Finishes the activity with its exit transition.
     */
    private fun finishActivity() {
        finishAfterTransition()
    }

    private fun createFormatterFor(coordType: CoordTypeInfo, refSystem: CoordTypeInfo?): CoordFormat {
        // The reference system is passed to lat/lon formatters as an EPSG string, defaulting to
        // "epsg:4326" when none is chosen. MGRS and UTM ignore it, and projected formats use the
        // format's own projection. Unknown types fall back to decimal degrees.
        val prefRefFormatId = refSystem?.let { AppStorageHelper.toEpsgString(it.projId) }

        val refFormatId = prefRefFormatId ?: "epsg:4326"

        return when (coordType.type) {
            CoordTypeInfo.Type.LatLon -> CoordFormatFactory.DecimalDegreesFormat(this, refFormatId)
            CoordTypeInfo.Type.LatLonDegMin -> CoordFormatFactory.DegMinFormat(this, refFormatId)
            CoordTypeInfo.Type.LatLonDegMinSec -> CoordFormatFactory.DegMinSecFormat(this, refFormatId)
            CoordTypeInfo.Type.MGRS -> CoordFormatFactory.MgrsFormat()
            CoordTypeInfo.Type.UTM -> CoordFormatFactory.UtmFormat()
            CoordTypeInfo.Type.Proj4 -> CoordFormatFactory.ProjectedMetersFormat(this, coordType.projId)
            else -> CoordFormatFactory.DecimalDegreesFormat(this, refFormatId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_waypoint_coords)
        inputViewFlipper = findViewById(R.id.viewFlipper)

        val fmtMgr = CoordFormatManager(this)
        // getCoordTypeInfo has to return each of the four built-in types; a null throws here.
        latLonFormat = fmtMgr.getCoordTypeInfo(CoordTypeInfo.Type.LatLon)!!
        latLonDmsFormat = fmtMgr.getCoordTypeInfo(CoordTypeInfo.Type.LatLonDegMinSec)!!
        utmFormat = fmtMgr.getCoordTypeInfo(CoordTypeInfo.Type.UTM)!!
        mgrsFormat = fmtMgr.getCoordTypeInfo(CoordTypeInfo.Type.MGRS)!!
        coordFormats.addAll(fmtMgr.getCoordTypes())

        // check previously registered custom reference systems.
        val components = getAppComponents(this)
        projRegistry = components.getCoordSystemLibrary(this)
        val registeredProjs = components.getRegisteredProjectionIds()
        // Lat/lon projections become reference systems, and every other projection becomes an
        // extra output format in the format spinner.
        if (registeredProjs != null) for (id in registeredProjs) {
            val name = fmtMgr.getRefSystemName(this, id)
            if (projRegistry.isLatLonProjection(id)) {
                // The EPSG 4326 entry is added once, just before the first registered lat/lon
                // projection, so it sits at index 0.
                if (refSystems.size == 0) {
                    refSystems.add(CoordTypeInfo(CoordTypeInfo.Type.Proj4, fmtMgr.getRefSystemName(this, 4326), true, 4326))
                }
                refSystems.add(CoordTypeInfo(CoordTypeInfo.Type.Proj4, name, true, id))
                isNoRefSystems = false
            } else {
                // is just output
                coordFormats.add(CoordTypeInfo(CoordTypeInfo.Type.Proj4, name, false, id))
            }
        }

        // configure the tile map provider
        val tmProvider = components.getTileMapProvider(this)
        // Both online and offline tile requests use mode MUST, with the default layer id from app
        // storage.
        val mode = RequestConfig.Mode.MUST
        val tmReqCfg = RequestConfigBuilder()
            .setOnline(mode)
            .setOffline(mode)
        tmReqCfg.setDefaultId(AppStorageHelper.getDefaultLayerId(application))
        tmProvider.setRequestConfig(tmReqCfg)

        // Takes the first spinner entry as a starting value; the preference-based choice further
        // down replaces it.
        coordFormat = coordFormats[0]
        // init the coordinate format spinner
        coordFormatSpinner = findViewById<View>(R.id.spinnerCoordFormat) as Spinner
        coordFormatSpinner.adapter =
            ArrayAdapter<Any>(this, android.R.layout.simple_spinner_item, coordFormats as List<Any>).also { adapter ->
                // Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }

        // Selections go through setCoordFormat, which swaps the input panel and re-renders coord
        // in the new format.
        coordFormatSpinner.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, view: View?, i: Int, l: Long) {
                val crsType = coordFormatSpinner.getItemAtPosition(i) as CoordTypeInfo
                setCoordFormat(crsType)
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        })

        latLonRefSpinner = findViewById(R.id.spinnerLatLonRef)
        // Without reference systems the spinner gets no adapter and stays hidden, and
        // updateInputView leaves its visibility alone in that case.
        if (isNoRefSystems) {
            latLonRefSpinner.visibility = View.GONE
        } else {
            latLonRefSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, refSystems).also { adapter ->
                // Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }

            latLonRefSpinner.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Positions map directly into refSystems because that list is the adapter's
                    // data.
                    val latLonRefSystem = refSystems[position]
                    setLatLonRefSystem(latLonRefSystem)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
        }

        // LAT/LON specific
        latEditText = findViewById(R.id.etLat)
        // Every input field reports text changes to afterTextChanged, so any edit deselects the
        // parse button. The lon, northing and MGRS fields also send the done key to
        // onEditorAction.
        latEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)

        lonEditText = findViewById(R.id.etLon)
        lonEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)
        lonEditText.setOnEditorActionListener(this@AddWaypointFromCoordinatesActivity)

        utmZoneEditText = findViewById(R.id.etUtmZone)
        utmZoneEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)

        // UTM specific
        northingEditText = findViewById(R.id.etNorthing)
        northingEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)
        northingEditText.setOnEditorActionListener(this@AddWaypointFromCoordinatesActivity)
        eastingEditText = findViewById(R.id.etEasting)
        eastingEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)

        // MGRS specific
        mgrsEditText = findViewById(R.id.etMgrs)
        mgrsEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)
        mgrsEditText.setOnEditorActionListener(this@AddWaypointFromCoordinatesActivity)

        latDegEditText = findViewById(R.id.etLatDeg)
        latDegEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)
        latMinEditText = findViewById(R.id.etLatMin)
        latMinEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)
        latSecEditText = findViewById(R.id.etLatSec)
        latSecEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)

        lonDegEditText = findViewById(R.id.etLonDeg)
        lonDegEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)
        lonMinEditText = findViewById(R.id.etLonMin)
        lonMinEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)
        lonSecEditText = findViewById(R.id.etLonSec)
        lonSecEditText.addTextChangedListener(this@AddWaypointFromCoordinatesActivity)

        latSecLabel = findViewById(R.id.tvLabelLatSec)
        lonSecLabel = findViewById(R.id.tvLabelLonSec)

        // toggling a hemisphere resets the parse button
        val touchListener = View.OnTouchListener { v: View, event: MotionEvent -> onParseTouch(v, event) }

        latNsToggle = findViewById(R.id.tbLatNS)
        latNsToggle.setOnTouchListener(touchListener)
        lonEwToggle = findViewById(R.id.tbLonEW)
        lonEwToggle.setOnTouchListener(touchListener)
        resultContainer = findViewById(R.id.resultContainer)
        nameTextView = findViewById(R.id.tvName)
        coordTextView = findViewById(R.id.tvCoord)
        adrTextView = findViewById(R.id.tvAddress)
        distTextView = findViewById(R.id.tvDist)

        altTextView = findViewById(R.id.tvAlt)

        // The preview map is made non-interactive and is initialised only when createMapConfig
        // returns a config; parse results center it later.
        mapPreviewFragment = (supportFragmentManager.findFragmentById(R.id.mapPreview) as TileMapPreviewFragment).apply {
            val tileMapCfg = createMapConfig(this@AddWaypointFromCoordinatesActivity)
            tileMapCfg?.setInteractive(false)
            if (tileMapCfg != null) {
                initMap(this@AddWaypointFromCoordinatesActivity, tileMapCfg)
            }
        }
        mapPreviewImage = findViewById(R.id.ivPreview)

        // go button
        parseButton = findViewById(R.id.fabParse)
        parseButton.setOnClickListener { v -> onParseClick(v) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The location is read only here and is not refreshed while the activity stays open.
        currentLocation = LocationUtil.getCurrentLocation(this)
        contextHelper = ContextHolder(this)

        // get default values from the preferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Maps the preference value to a starting format. The default and any unknown value keep
        // decimal lat/lon. The spinner is moved by the type's index, and coordFormat is also
        // assigned directly further down.
        val crdTypePrefValue = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")

        var resultCoordsTypeInfo = latLonFormat
        when (crdTypePrefValue) {
            "pref_def_coords_utm" -> {
                coordFormatSpinner.setSelection(CoordTypeInfo.Type.UTM.index)
                resultCoordsTypeInfo = utmFormat
            }

            "pref_def_coords_mgrs" -> {
                coordFormatSpinner.setSelection(CoordTypeInfo.Type.MGRS.index)
                resultCoordsTypeInfo = mgrsFormat
            }

            // same for now
            "pref_def_coords_latlon.dm", "pref_def_coords_latlon.dms" -> {
                coordFormatSpinner.setSelection(CoordTypeInfo.Type.LatLonDegMinSec.index)
                resultCoordsTypeInfo = latLonDmsFormat
            }
        }

        var resultRefCoordsTypeInfo: CoordTypeInfo? = null
        // The stored reference preference applies only when reference systems exist and its
        // projection id is found in refSystems; otherwise latLonRefSystem stays null.
        if (!isNoRefSystems && prefs.contains("pref_def_coord_ref")) {
            val refSysPrefValue = prefs.getString("pref_def_coord_ref", "epsg:4326")!!
            val refId = AppStorageHelper.fromEpsgString(refSysPrefValue)

            for (i in refSystems.indices) {
                val refSys = refSystems[i]
                if (refSys.projId == refId) {
                    latLonRefSpinner.setSelection(i)
                    resultRefCoordsTypeInfo = refSys
                    break
                }
            }
        }

        coordFormat = resultCoordsTypeInfo
        latLonRefSystem = resultRefCoordsTypeInfo
        // Applies the chosen format and reference system before any intent data is written into
        // the fields, so the fields are filled in that format.
        updateInputView()

        intent?.let { intent ->
            if (intent.hasExtra("coords.latlon")) {
                // The extra holds latitude at index 0 and longitude at index 1, and arrays with
                // fewer than two values are ignored. coord is set even when filling the fields
                // failed.
                getIntent().getDoubleArrayExtra("coords.latlon")?.let { arr ->
                    if (arr.size > 1) {
                        updateFieldsSafely(arr[0], arr[1])
                        coord = WaypointCoord(arr[0], arr[1])
                    }
                }
            }

            if (intent.hasExtra("wp.id")) {
                // When editing, the stored position fills the fields and is parsed at once,
                // without validateInput. A successful parse leaves the parse button selected and
                // the result view shown.
                val wpID = intent.getLongExtra("wp.id", -1)
                editedWaypoint = WaypointDatabase.getInstance(this).getWaypoint(wpID)
                setTitle(R.string.edit_waypoint)
                editedWaypoint?.toLocation()?.let { loc ->
                    updateFieldsSafely(loc.latitude, loc.longitude)
                }
                dispatchParse()
            }

            if (intent.hasExtra("folderId")) {
                folderId = intent.getLongExtra("folderId", -1)
            }
        }
    }

    override fun onBackPressed() {
        handleBack()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the save action; onPrepareOptionsMenu enables it only while coord is set.
        val item = menu.add(0, 1, 0, R.string.save)
        item.setIcon(R.drawable.ic_save)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the done action triggers validation and parsing; other actions return false so
        // their default handling applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            parseIfValid()
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                // Uses the same save behaviour as a second parse-button press, for both editing
                // and adding. Nothing happens while coord is null.
                coord?.let {
                    if (editedWaypoint != null) {
                        saveWaypoint()
                        finishActivity()
                    } else {
                        showSaveDialog(it)
                    }
                }
                true
            }

            2 -> {
                val df = ConfirmDialog()
                val args = Bundle()
                args.putBoolean("bt.pos.visible", false)
                args.putString("bt.neg.txt", getString(R.string.close))
                args.putString("title", "Proj4")

                val sb = StringBuilder()
                coordFormat?.let { crs ->
                    val coordSystems = CoordSystemLibrary.getInstance()
                    var s: String?
                    if (crs.isLatLon && latLonRefSystem != null) {
                        val rsId = latLonRefSystem!!.projId
                        s = coordSystems.getLabel(getApplicationContext(), rsId)
                        sb.append(s).append(":\n")
                        sb.append(coordSystems.getProj4Definition(rsId))
                    } else if (crs.projId == -1) {
                        sb.append("No proj4 definition for ")
                        sb.append(crs.label)
                    } else {
                        val rsId = crs.projId
                        s = coordSystems.getLabel(getApplicationContext(), rsId)
                        sb.append(s).append(":\n")
                        sb.append(coordSystems.getProj4Definition(rsId))
                    }
                }
                args.putString("msg", sb.toString())
                df.arguments = args

                DialogHelper.showDialog(this, df)
                true
            }

            3 -> {
                // sample coordinates
                lonEditText.setText((-74.044533).toString())
                latEditText.setText(40.689249.toString())
                true
            }

            // Up navigation takes the same path as the back key, including the unsaved-changes
            // prompt.
            android.R.id.home -> {
                handleBack()
                true
            }

            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(1)
        val result = true
        // Re-evaluated after each parse through invalidateOptionsMenu.
        item?.isEnabled = coord != null
        return result
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState.containsKey("coord")) {
            // The restored coordinate is kept, and the current field contents are parsed again so
            // that the result view and the map are rebuilt.
            coord = savedInstanceState.getParcelable("coord")
            dispatchParse()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only coord is saved. An unset coord leaves the key out of the bundle, and
        // onRestoreInstanceState checks for that key.
        coord?.let { c ->
            outState.putParcelable("coord", c)
        }
    }

    override fun onDialogPositive(actionCode: Int, values: Array<String>, extra: Bundle) {
        // The limit is checked again right before saving. values[0] is the name and values[1] the
        // description from the dialog opened in showSaveDialog.
        if (AppStorageHelper.checkWaypointLimit(this)) {
            return
        }

        saveNamedWaypoint(coord, values[0], values[1])
    }

    override fun onDialogIntentResult(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            // Action 123 is the unsaved-changes prompt from handleBack. An intent result opens the
            // name dialog, while a dismissal closes the activity.
            123 -> coord?.let { showSaveDialog(it) }
        }
    }

    override fun onDialogDismissed(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            123 -> finish()
        }
    }

    override fun afterTextChanged(s: Editable) {
        // Any edit invalidates the last parse, so the next parse-button press parses instead of
        // saving.
        if (parseButton.isSelected) {
            parseButton.isSelected = false
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun onDialogNeutral(actionCode: Int) {}
    override fun onDialogNegative(actionCode: Int) {}

    /**
     * A WGS84 point with a display name and an address, parcelled for instance state. The name
     * starts as a default label and may be replaced by a projection label, and the address lookup
     * fills in the address.
     */
    private class WaypointCoord : Parcelable {

        /**
         * Copies the latitude and longitude values, so later reuse of the GeoPoint does not change
         * this coordinate.
         */
        constructor(pd: GeoPoint) : this(pd.latitude, pd.longitude)

        val lat: Double
        val lon: Double

        var name: String? = "Default_GPS"
        var address: String? = null
        private var distanceText: String? = null

        constructor(lat: Double, lon: Double) {
            this.lat = lat
            this.lon = lon
            name = "Default_GPS"
        }

        /**
         * Reads the fields in the order writeToParcel writes them: latitude, longitude, name,
         * address. The two orders must stay in step.
         */
        private constructor(parcel: Parcel) : this(parcel.readDouble(), parcel.readDouble()) {
            name = parcel.readString()
            address = parcel.readString()
        }

        /**
         * The text is computed once and cached, so later calls return the first text even when
         * passed another location. The distance is formatted with UnitConverter and added after
         * the distance label and ": ".
         */
        fun getDistanceText(ctx: Context, loc: Location): String {
            if (distanceText == null) {
                val loc2 = Location("")
                loc2.latitude = lat
                loc2.longitude = lon

                val dist = loc.distanceTo(loc2)
                distanceText = StringHelper.getStringWithSuffix(
                    ctx,
                    R.string.distance,
                    *arrayOf(": ", UnitConverter.formatDistance(dist.toDouble(), null).format(ctx))
                )
            }
            return distanceText!!
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeDouble(lat)
            dest.writeDouble(lon)
            dest.writeString(name)
            dest.writeString(address)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<WaypointCoord> = object : Parcelable.Creator<WaypointCoord> {
                override fun createFromParcel(parcel: Parcel) = WaypointCoord(parcel)

                override fun newArray(size: Int): Array<WaypointCoord?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        /**
         * One Angle shared by every instance of the activity and reused by updateCoordinateFields,
         * which overwrites it with setValue before each read.
         */
        private val angle: Angle by lazy { Angle(0, 0.0, 0.0) }
    }
}
