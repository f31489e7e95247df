/*
 * Keeps a fixed set of panel views in step with an ordered list of field type numbers, refreshes
 * them from values read off a TrackingService binder, and stores the chosen order in the
 * preference file of the current field set. At construction the saved "tm_fields" list (or the
 * set's defaults) is paired position by position with the set's views, and any view whose class
 * does not suit its type is swapped in the layout. update() copies every service value into
 * fields, decides once whether the location moved, then sends each view to the updater for its
 * type. Context-menu changes, resetFields and applyConfig edit fieldOrder and viewsByType
 * together; saveConfig writes the order only after such an edit has set configChanged. Preference
 * changes rebuild the location formatter or relabel compass views.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.os.RemoteException
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import base.BaseIds
import base.BaseStrings
import com.miberen.mapapp.TrackingService.TrackingBinder
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CompassView
import com.miberen.mapapp.views.CompositeValueView
import com.miberen.mapapp.views.LabelView
import com.miberen.mapapp.views.SpeedView
import common.CommonStrings
import app.geo.BitFlags
import app.geo.CoordinateBase
import app.geo.ErrorFormatter
import app.geo.LocationUtil
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.MgrsConverter
import app.geo.OrientationTracker.OrientationHelper
import model.RouteCoordinates
import app.geo.UnitConverter
import app.geo.UtmConverter
import app.routes.RouteStore
import sensors.AltitudeSource
import sensors.NetworkInfo2
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Handles the set of fields that compose the info panels while tracking/navigation.
 *
 * The list of visible fields is persisted in the shared preferences of the field set.
 */
class TrackingInfoPanel(ctx: Context, inflater: LayoutInflater, config: DefaultFieldSet,
                        private val clickListener: View.OnClickListener?) : View.OnCreateContextMenuListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The field set now applied; only applyConfig replaces it, and its prefs name decides which
     * file loadFields reads and saveConfig writes.
     */
    var config = config
        private set
    /**
     * Every type the panel may offer: the fixed list from init followed by any extras from
     * AppFeatures. getUnassignedFields and filterFields test against it, so a type missing here
     * never shows in the change dialog or in a group, and a type added twice is offered twice.
     */
    private val allFieldTypes = ArrayList<Int>()

    // field types that offer a reset in the context menu
    private val defaultFieldTypes = listOf(2, 3, 4)

    /**
     * All string, preference and view-creation lookups go through this context rather than the one
     * passed in.
     */
    private val appContext: Context = ctx.applicationContext

    /**
     * The coordinate-system library is only fetched on the first call to getCoordSystemLibrary,
     * which only the projected-coordinate field types reach.
     */
    private val lazyCoordSystems = lazy {
        CoordSystemLibrary.getInstance()
    }
    private val projector = UtmConverter()
    private val coordFormat = MgrsConverter()
    /**
     * One formatter per projected field type, created once by initProjectedField and read by
     * updateProjectedView; a type with no entry shows "--".
     */
    private val formatters = HashMap<Int, CoordFormat>()

    // measured values from TrackingService
    private var serviceCapabilities = 0
    private var speed = 0f
    private var averageSpeed = 0f
    private var distanceTravelled: Double = 0.0
    private var distanceToDestination = 0f
    private var gpsStatus: AltitudeSource? = null
    private var slope = 0f
    private var orientation: NetworkInfo2? = null
    private var verticalSpeed = 0f
    private var verticalSpeedAvg = 0f
    private var bearingAccuracy = 0f
    private var lastLocation: Location? = null
    /**
     * Coordinates of the last location that update() counted as moved. They start at 0.0, so a
     * first fix at exactly 0,0 does not count as a change.
     */
    private var lastLongitude = 0.0
    private var lastLatitude = 0.0
    /**
     * Set once per update() before any view is refreshed. Location, accuracy and coordinate fields
     * skip their refresh when it is false and keep their earlier text.
     */
    private var locationChanged = false
    private var lastFixTime = 0L
    private var timeToGo: Long = 0
    private var hasDestination = false
    private var hasTrackTime = false
    private var destinationDistance = 0f
    private var distanceLabel: MeasureValue? = null
    private var courseToDestination = 0f
    private var destinationLabel: String? = null
    private var bearing = 0f
    private var elevation = 0f
    /**
     * Stays -1 until the service reports a track start; profileTrackStartTime records which track
     * start the elevation profile last loaded, so samples are loaded once per track.
     */
    private var trackStartTime = -1L
    private var profileTrackStartTime = -1L
    private var power = 0f
    private var calories = 0f
    private var gpsStatusCode = 0
    private var satelliteCount = 0

    private var trackState: TrackPoint? = null

    /**
     * Both start at the same fallbacks used in init and onSharedPreferenceChanged, and
     * initCoordFormatter reads them to build coordFormatter.
     */
    private var coordFormatPref = "pref_def_coords_latlon"
    private var coordRefPref = "epsg:4326"
    private var coordFormatter: CoordFormat? = null
    private val coordResult = CoordinateBase()

    private val viewFactory = ViewFactory(inflater)
    /**
     * Keyed by field type, so each type maps to at most one view. Iteration follows insertion
     * order, which is the position order assignViews or applyConfig used.
     */
    private var viewsByType = LinkedHashMap<Int, View>()
    /**
     * Position i holds the type of the i-th view of the field set; applyConfig walks it by index,
     * and saveConfig writes it as the saved order.
     */
    private val fieldOrder = ArrayList<Int>()

    /**
     * Views registered from outside the panel, with the field id each shows; update() refreshes
     * them after the panel's own views.
     */
    private val viewTags = HashMap<View, Int>()
    /**
     * Per-view unit hint handed to the UnitConverter calls. Only assignViews adds entries; a view
     * without one passes null.
     */
    private val viewUnits = HashMap<View, MeasureValue>()
    private var fieldGroups: ArrayList<FieldGroup>? = null
    /**
     * True when the cached fieldGroups were built with used types left out, which makes
     * getFieldGroups rebuild on the next call.
     */
    private var fieldGroupsFiltered = false
    /**
     * When one of these lists is non-null and no exclusions are asked for, getFields returns it as
     * it is instead of filtering the group's default types.
     */
    private var basicFields: ArrayList<Int>? = null
    private var gpsFields: ArrayList<Int>? = null
    private var distanceFields: ArrayList<Int>? = null
    private var navigationFields: ArrayList<Int>? = null
    /**
     * saveConfig writes only while this is true. resetFields and replaceField set it; applyConfig
     * and saveConfig clear it.
     */
    private var configChanged = false

    /**
     * Null until setTrackingService; until then update() reads nothing and resetField does
     * nothing, so fields show the initial values.
     */
    private var trackingService: TrackingBinder? = null

    /** The field set's views (the set takes them untyped). */
    @Suppress("UNCHECKED_CAST")
    private val configViews: ArrayList<View>
        get() = config.getViews() as ArrayList<View>
    /**
     * Created from the first non-null location passed to getRouteCoordinates and never replaced
     * afterwards.
     */
    private var routeInfo: RouteCoordinates? = null

    init {
        with(coordFormat) {
            setSeparator(" ")
        }

        // Preferences are read before any view is set up, because setting up field 23 builds the
        // location formatter from coordFormatPref and coordRefPref.
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")?.apply {
            coordFormatPref = this
        }
        prefs.getString("pref_def_coord_ref", "epsg:4326")?.apply {
            coordRefPref = this
        }
        // Android holds preference listeners weakly, so this registration only lasts while the
        // panel itself is still referenced.
        prefs.registerOnSharedPreferenceChangeListener(this)

        allFieldTypes.addAll(
            arrayOf(
                1, 2, 3, 22, 4, 23, 40, 41, 7, 8, 9, 28, 10, 33, 24, 26, 12, 14, 15, 16, 32, 19, 18,
                50, 51, 52, 71
            )
        )
        val plus = AppFeatures.getInstance(ctx).getAdditionalFieldTypes()
        if (plus != null) allFieldTypes.addAll(plus)

        // If the saved list and the views differ in length, assignViews pairs only the shorter
        // count: extra types get no view and extra views keep what they had.
        fieldOrder.clear()
        fieldOrder.addAll(loadFields(this.config))
        assignViews(configViews, fieldOrder)
        // Each key was put with a view by assignViews just above, so the else branch only logs.
        for (tmField in viewsByType.keys) {
            val view = viewsByType[tmField]
            if (view != null) {
                setupView(view, tmField)
                setupClickListener(view)
            } else {
                Logger.debug("No view found for type $tmField !!!")
            }
        }
    }

    private fun initProjectedField(labelView: LabelView, tmField: Int) {
        getCoordSystemLibrary().isSupported(tmField)
        // The formatter is made once per type; later calls reuse it and only rebuild the unit
        // text.
        if (!formatters.containsKey(tmField)) {
            formatters[tmField] = CoordFormatFactory.ProjectedMetersFormat(appContext, tmField)
        }

        // The unit label joins the system name with "epsg:" and the EPSG code, or with the
        // projection name when no code exists. For name N and code C it reads "N/epsg:C"; with no
        // name it is just "epsg:C".
        val unitLabel = StringBuilder()
        getCoordSystemLibrary().coordSystemName(appContext, tmField)?.let {
            unitLabel.append(it)
        }

        getCoordSystemLibrary().getEpsgCode(tmField)?.let {
            if (unitLabel.isNotEmpty()) unitLabel.append("/")
            unitLabel.append("epsg:").append(it)
        } ?: getCoordSystemLibrary().projectionName(tmField)?.let {
            if (unitLabel.isNotEmpty()) unitLabel.append("/")
            unitLabel.append(it)
        }

        labelView.unitView?.text = unitLabel.toString()
    }

    private fun initRouteCoordinates(): RouteCoordinates? {
        // Uses the device's current location so route coordinates exist before the service
        // delivers a fix; callers rely on routeInfo being set as a side effect, not on the return.
        return LocationUtil.getCurrentLocation(appContext)?.let { getRouteCoordinates(it) }
    }

    private fun getRouteCoordinates(location: Location?): RouteCoordinates? {
        // Only the first non-null location creates routeInfo; later locations leave it as it is.
        if (routeInfo == null && location != null) routeInfo = RouteCoordinates(location)
        return routeInfo
    }

    private fun setupView(view: View, tmField: Int) {
        // A SpeedView only gets its unit label, found by formatting a speed of 0 and taking its
        // unit. The composite and label checks are separate, so a view of both kinds gets both
        // setups.
        synchronized(view) {
            if (view is SpeedView) {
                val speedValue = UnitConverter.formatSpeed(0.0, false, true, viewUnits[view])
                val speedUnit = speedValue.formatUnit(appContext)
                view.setUnitLabel(speedUnit)
            } else {
                if (view is CompositeValueView) setupCompositeView(view, tmField)
                if (view is LabelView) setupLabelView(view, tmField)
            }
        }
    }

    private fun isViewResettable(view: View): Boolean {
        // getFieldType gives -1 for a view not in the panel, which is never resettable.
        return isFieldResettable(getFieldType(view))
    }

    fun isFieldResettable(fieldType: Int): Boolean {
        return defaultFieldTypes.contains(fieldType)
    }

    private fun showChangeFieldDialog(view: View, menuItem: MenuItem): Boolean {
        // Offers only types not shown yet, sorted by label; picking one swaps the long-pressed
        // view's type through replaceField. Returning true marks the menu click as handled.
        val builder = AlertDialog.Builder(view.context).apply {
            val type = getFieldType(view)
            setTitle(
                appContext.getString(
                StringIds2.changeFieldTitle,
                (getFieldLabel(
                    appContext,
                    type
                ))
            ))
            val tmFields = getUnassignedFields()
            val uLabels = ArrayList<FieldLabel>().apply {
                for (tmField in tmFields) {
                    add(
                        FieldLabel(
                            (getFieldLabel(
                                appContext,
                                tmField
                            )), tmField
                        )
                    )
                }
            }
            Collections.sort(uLabels, FieldLabelComparator())
            // Passing -1 leaves no item checked when the dialog opens.
            setSingleChoiceItems(Array(uLabels.size) {
                uLabels[it].label
            }, -1) { dialog, which ->
                onFieldSelected(
                    uLabels,
                    type,
                    dialog,
                    which
                )
            }
        }
        builder.create().show()
        return true
    }

    private fun onFieldSelected(
        uLabels: ArrayList<FieldLabel>,
        type: Int,
        dialog: DialogInterface,
        which: Int
    ) {
        // which indexes the sorted uLabels, the same order used to build the dialog items, so the
        // label shown and the type applied match.
        replaceField(type, uLabels[which].fieldType)
        dialog.dismiss()
    }

    private fun onResetFieldClicked(view: View, menuItem: MenuItem): Boolean {
        resetFieldOfView(view)
        return true
    }

    private fun setupClickListener(view: View) {
        // With a listener set, every field view must contain an ImageButton with id removeButton;
        // a view without one throws on the cast.
        clickListener?.let {
            (view.findViewById<View>(BaseIds.removeButton) as ImageButton).setOnClickListener(it)
        }
    }

    @Synchronized
    private fun replaceView(origView: View, newView: View) {
        // origView must sit in a ViewGroup or this cast throws. The new view goes in at the same
        // index with the old layout params before the old one is removed, so sibling order stays
        // the same; id and background carry over.
        val parent = origView.parent as ViewGroup
        val indexOfChild = parent.indexOfChild(origView)
        newView.id = origView.id
        newView.background = origView.background

        parent.addView(newView, indexOfChild, origView.layoutParams)
        parent.removeView(origView)

        setupClickListener(newView) // remove/config icon handling
        val views = configViews
        // The same swap is made in the field set's view list so later lookups by index find the
        // new view.
        synchronized(views) {
            val index = views.indexOf(origView)
            if (index != -1) {
                views.removeAt(index)
                views.add(index, newView)
            }
        }
    }


    /**
     * Resets the value of the given field in the tracking service.
     */
    fun resetField(fieldType: Int) {
        // Maps field type to a service reset code: 2 resets 2, 3 resets 4, 4 resets 1; other types
        // are ignored, and nothing happens without a bound service.
        val ts = trackingService ?: return
        try {
            when (fieldType) {
                2 -> ts.reset(2)
                3 -> ts.reset(4)
                4 -> ts.reset(1)
            }
        } catch (e: RemoteException) {
            Logger.error(e)
        }
    }

    private fun resetFieldOfView(view: View) {
        resetField(getFieldType(view))
    }

    /**
     * Resets the fields to the default fields of the current configuration.
     */
    @Synchronized
    fun resetFields() {
        // Applies the set's defaults only when they are non-empty and at least as many as the
        // views. With 6 views and 4 defaults nothing changes; with 6 views and 8 defaults
        // fieldOrder holds all 8 but only the first 6 get views.
        val currViews = configViews
        val newTypes = config.getDefFields()

        if (newTypes.isNotEmpty() && newTypes.size >= currViews.size) {
            fieldOrder.clear()
            fieldOrder.addAll(newTypes)
            assignViews(currViews, newTypes)
            for ((fieldType, view) in viewsByType) {
                setupView(view, fieldType)
            }
            configChanged = true
        }
    }

    fun onTrackingUpdate(state: Int) {
        // Refreshes every field through update().
        update()
    }

    private fun setBottomLeftTextViewText(labelView: LabelView, text: String = "") {
        // The default empty text clears the slot; the slot only changes when it is a TextView.
        val tv = labelView.bottomLeftIconView as? TextView
        tv?.text = text
    }

    private fun setProviderText(labelView: LabelView, location: Location) {
        setBottomLeftTextViewText(labelView, ProviderLabel.getLabel(location.provider))
    }

    @Synchronized
    fun applyConfig(config: DefaultFieldSet) {
        val newTypes = loadFields(config)
        val currTypes = viewsByType.keys

        if (currTypes.size != newTypes.size) {
            throw IllegalArgumentException("The given configuration does not have the same amount of views (${currTypes.size} != ${newTypes.size})!")
        }

        if (config.getPrefsName() != this.config.getPrefsName()) {
            saveConfig()
        }

        val size = newTypes.size
        val newViewsByType = LinkedHashMap<Int, View>()
        // Per position: an unchanged type keeps its view; a changed type reuses the old view when
        // its class suits the new type, else a new view replaces it in the layout. With fieldOrder
        // [1, 3] and new [1, 23], position 0 keeps its view and position 1 checks the view of 3
        // against 23. If the new list holds a type twice, only the later view stays mapped.
        for (i in 0 until size) {
            val currType = fieldOrder[i]
            val newType = newTypes[i]
            val rmView = viewsByType.remove(currType)
            if (currType != newType) {
                val viewClass = viewFactory.getViewClass(newType)
                // fieldOrder[i] must still map to a view here; the !! throws when it does not.
                if (rmView!!::class.java == viewClass) {
                    newViewsByType[newType] = rmView
                    setupView(rmView, newType)
                } else {
                    val newView = viewFactory.createView(appContext, newType)
                    replaceView(rmView, newView)
                    newViewsByType[newType] = newView
                    setupView(newView, newType)
                }
            } else if (rmView != null) {
                newViewsByType[newType] = rmView
            }
        }

        fieldOrder.clear()
        fieldOrder.addAll(newTypes)
        viewsByType = newViewsByType
        this.config = config
        // The new layout was read from the new set's own prefs or defaults, so there is nothing to
        // save yet.
        configChanged = false
    }

    fun setTrackingService(service: TrackingBinder) {
        trackingService = service
    }

    fun saveConfig() {
        // Joins fieldOrder with ';', for example [1, 3, 23] gives "1;3;23", which parseFieldList
        // turns back into the list. edit from androidx applies the change without waiting for the
        // disk write.
        if (!configChanged) return

        val prefs = getPrefs(config)
        val sb = StringBuilder()
        val fillSize = fieldOrder.size
        for ((i, fieldOrderType) in fieldOrder.withIndex()) {
            sb.append(fieldOrderType.toString())
            if (i < fillSize - 1) sb.append(";")
        }

        prefs.edit {
            putString("tm_fields", sb.toString())
        }

        configChanged = false
    }

    private fun parseFieldList(s: String?): ArrayList<Int> {
        val list = ArrayList<Int>()
        if (s == null) return list

        // The string is split on ';' when it is not empty. Trailing empty entries are dropped, so
        // "1;3;" gives [1, 3]. A null value gives an empty list. A non-numeric entry makes toInt
        // throw NumberFormatException.
        if (s.isNotEmpty()) {
            val arr = s.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (aArr in arr) {
                list.add(aArr.toInt())
            }
        }

        return list
    }

    private fun updateLabelView(tmField: Int, labelView: LabelView) {
        // Each type sets its own text; types not listed leave the view untouched.
        when (tmField) {
            1 -> {
                labelView.setValue(UnitConverter.formatSpeed(speed.toDouble(), false, true, viewUnits[labelView]))
            }

            2 -> {
                // An average of zero or less shows "--".
                if (averageSpeed > 0f) {
                    labelView.setValue(UnitConverter.formatSpeed(averageSpeed.toDouble(), false, true, viewUnits[labelView]))
                } else {
                    labelView.setValue("--")
                }
            }

            3 -> {
                labelView.setValue(UnitConverter.formatDistance(distanceTravelled, viewUnits[labelView]))
            }

            4 -> {
                labelView.setValue(UnitConverter.formatVerticalSpeed(verticalSpeed, viewUnits[labelView]))
            }

            7 -> {
                // When the location has not moved the view is not touched at all and keeps the
                // previous accuracy and provider text.
                if (locationChanged) {
                    lastLocation?.let {
                        labelView.setValue(UnitConverter.formatPlusMinus(it.accuracy, viewUnits[labelView]))
                        setProviderText(labelView, it)
                    } ?: run {
                        labelView.setValue("--")
                        setBottomLeftTextViewText(labelView)
                    }
                }
            }

            8 -> {
                if (!locationChanged) return

                // Shows the accuracy from gpsStatus with a "provider/source" label in the
                // bottom-left slot.
                gpsStatus?.let { gpsStatus ->
                    val desc = ProviderLabel.getSourceLabel(gpsStatus.source)
                    labelView.setValue(UnitConverter.formatPlusMinus(gpsStatus.accuracy, viewUnits[labelView]))

                    val providerName = ProviderLabel.getLabel(lastLocation?.provider)
                    setBottomLeftTextViewText(labelView, "$providerName/$desc")
                } ?: run {
                    labelView.setValue("--")
                    setBottomLeftTextViewText(labelView)
                }
            }

            9 -> {
                labelView.setValue(UnitConverter.formatSlope(slope))
            }

            10 -> {
                // -1 marks a missing value and shows "--"; any other value, 0 included, is shown
                // as a duration.
                if (lastFixTime != -1L) {
                    labelView.setValue(UnitConverter.formatDuration(lastFixTime, viewUnits[labelView]))
                } else {
                    labelView.setValue("--")
                }
            }

            12 -> {
                labelView.setValue(destinationLabel ?: "--")
            }

            14 -> {
                // distanceLabel is only refreshed while a destination is present, so it keeps its
                // last value afterwards.
                distanceLabel?.also {
                    labelView.setValue(it)
                } ?: labelView.setValue("--")
            }

            15 -> {
                val courseValue = UnitConverter.formatBearing(courseToDestination, viewUnits[labelView])
                // A degree value is handed over as formatted text; any other unit goes in as the
                // MeasureValue itself.
                if (MeasureValue.Unit.DEGREES == courseValue.unit) {
                    labelView.setValue(courseValue.format(appContext))
                } else {
                    labelView.setValue(courseValue)
                }
            }

            21 -> {
                labelView.setValue(UnitConverter.formatBearing(bearingAccuracy, viewUnits[labelView]))
            }

            23 -> {
                if (locationChanged) updateLocationView(labelView)
            }

            24 -> {
                labelView.setValue(UnitConverter.formatVerticalSpeed(verticalSpeedAvg, viewUnits[labelView]))
            }

            26 -> {
                labelView.setValue(UnitConverter.formatDistance(distanceToDestination.toDouble(), viewUnits[labelView]))
            }

            28 -> {
                labelView.setValue(UnitConverter.formatSlopeAngle(slope))
            }

            32 -> {
                labelView.setValue(UnitConverter.formatDistance(bearing.toDouble(), false, viewUnits[labelView]))
            }

            33 -> {
                // time since the last fix
                lastLocation?.let {
                    // Clamped at 0 so a fix time ahead of the device clock never shows a negative
                    // age.
                    val timeSinceFix = max(System.currentTimeMillis() - it.time, 0L)
                    labelView.setValue(UnitConverter.formatDuration(timeSinceFix, viewUnits[labelView]))
                    setBottomLeftTextViewText(labelView, ProviderLabel.getLabel(it.provider))
                } ?: run {
                    labelView.setValue("--")
                    setBottomLeftTextViewText(labelView)
                }
            }

            40 -> {
                if (locationChanged) {
                    updateUtmView(labelView)
                }
            }

            41 -> {
                if (locationChanged) {
                    updateMgrsView(labelView)
                }
            }

            50 -> {
                // Creates routeInfo from the service location on first use; with neither a
                // location nor routeInfo the view is left as it is.
                if (routeInfo == null) getRouteCoordinates(lastLocation)
                routeInfo?.let {
                    labelView.setValue(it.upText())
                }
            }

            51 -> {
                if (routeInfo == null) getRouteCoordinates(lastLocation)
                routeInfo?.let {
                    labelView.setValue(it.downText())
                }
            }

            52 -> {
                if (routeInfo == null) getRouteCoordinates(lastLocation)
                routeInfo?.let {
                    setRouteCoordinatesValue(labelView, it)
                }
            }

            56 -> {
                val state = trackState
                // Shows "--" unless trackState is set and reports itself valid.
                if (state != null && state.isValid()) {
                    labelView.setValue(UnitConverter.formatTime(state.getEta(), viewUnits[labelView]))
                } else {
                    labelView.setValue("--")
                }
            }

            57 -> {
                val state = trackState
                if (state != null && state.isValid()) {
                    labelView.setValue(UnitConverter.formatDuration(state.getRemainingTime(), viewUnits[labelView]))
                } else {
                    labelView.setValue("--")
                }
            }

            58 -> {
                // Zero or a negative time shows "--".
                if (timeToGo > 0L) {
                    labelView.setValue(UnitConverter.formatDuration(timeToGo, viewUnits[labelView]))
                } else {
                    labelView.setValue("--")
                }
            }

            60 -> {
                // roundToInt throws IllegalArgumentException on NaN, so these values must be
                // finite.
                labelView.setValue(power.roundToInt().toString())
            }

            61 -> {
                labelView.setValue(calories.roundToInt().toString())
            }

            62 -> {
                labelView.setValue(getGpsStatusText(gpsStatusCode))
            }

            63 -> {
                labelView.setValue(satelliteCount.toString())
            }

            70 -> labelView.setValue(UnitConverter.formatTime(System.currentTimeMillis(), viewUnits[labelView]))

            71 -> {
                // time of the fix
                lastLocation?.let {
                    labelView.setValue(UnitConverter.formatTime(it.time, viewUnits[labelView]))
                } ?: labelView.setValue("--")
            }

            // This list of projected types is repeated in setupLabelView, getCoordinateFields and
            // getFieldLabel; a type added in one place must be added to all of them.
            2193, 2263, 3006, 3347, 3348, 4283,
            25830, 25831, 25832, 27700, 28992,
            100000 -> {
                if (locationChanged) {
                    updateProjectedView(labelView, tmField)
                }
            }
        }
    }

    private fun updateElevationProfile(view: ElevationProfileView) {
        // A new track start loads the stored track's points into the profile once and returns
        // without setting the elevation this pass. profileTrackStartTime is set before loading, so
        // a track without points is not tried again. getRoute must find the track or the !!
        // throws.
        if (hasTrackTime && trackStartTime != -1L && trackStartTime != profileTrackStartTime) {
            profileTrackStartTime = trackStartTime
            val routeStore = RouteStore.getInstance(appContext)
            val rstRoute = routeStore.getRoute(trackStartTime)!!
            if (rstRoute.hasTrackPoints()) {
                val points = routeStore.getPoints(trackStartTime)
                points?.also {
                    view.setSamples(it, null)
                }
            }
            return
        }

        // Otherwise only the current elevation is set and the view redrawn.
        view.setElevation(appContext, elevation)
        view.invalidate()
    }

    /**
     * Update the [CompassView].
     *
     * @param compassView The compass view.
     */
    private fun updateCompassView(compassView: CompassView) {
        // hasDestination and distanceLabel are set in the same readServiceValues pass, so
        // distanceLabel is non-null whenever this branch runs.
        if (hasDestination) {
            compassView.setCourseToDestination(courseToDestination)
            compassView.setDistanceLabel(distanceLabel!!)
            compassView.setDestinationVisible(true)
        } else {
            compassView.setDestinationVisible(false)
            (compassView as View).invalidate()
        }
        // Service orientation is only pushed into a compass that has none of its own and while the
        // service reports any capability; the redraw is skipped while the compass animates.
        if (!compassView.hasOwnOrientation() && 0 != serviceCapabilities) orientation?.also {
            compassView.setOrientation(it)
            if (!compassView.isAnimating()) (compassView as View).invalidate()
        }
    }

    private fun updateLocationView(labelView: LabelView) {
        // Uses coordFormatter, so initCoordFormatter must have run first; setupLabelView does that
        // for field 23.
        lastLocation?.let {
            labelView.setValue(coordFormatter?.format(it))
            setProviderText(labelView, it)
        } ?: run {
            labelView.setValue("--")
            setBottomLeftTextViewText(labelView)
        }
    }

    private fun onCoordFormatChanged() {
        // Does nothing until a formatter exists. The old formatter is locked while field 23
        // rebuilds it and refreshes, and the field-23 view must be a LabelView or the cast throws.
        coordFormatter?.also { cf ->
            synchronized(cf) {
                viewsByType[23]?.also {
                    val labelView = it as LabelView
                    initCoordFormatter(labelView)
                    updateLocationView(labelView)
                }
            }
        }
    }

    private fun addFieldGroup(name: String, list: ArrayList<Int>) {
        // Empty lists are skipped, so no group is ever empty; labels are sorted alphabetically
        // within each group.
        if (list.size > 0) {
            val labels = toFieldLabels(appContext, list)
            Collections.sort(labels, FieldLabelComparator())
            fieldGroups?.add(
                FieldGroup(
                    name,
                    labels
                )
            )
        }
    }

    private fun assignViews(currViews: ArrayList<View>, newTypes: ArrayList<Int>) {
        // Pairs the first min(views, types) positions. A view whose class does not suit its type
        // is replaced in the layout and in currViews. Every assigned view gets a fresh
        // MeasureValue. A type listed twice keeps only its later view in viewsByType.
        viewsByType.clear()
        val size = min(currViews.size, newTypes.size)
        for (i in 0 until size) {
            val type = newTypes[i]
            var view = currViews[i]
            val viewClass = viewFactory.getViewClass(type)
            if (viewClass != view.javaClass) {
                val newView = viewFactory.createView(appContext, type)
                currViews[i] = newView
                replaceView(view, newView)
                view = newView
            }

            viewsByType[type] = view
            viewUnits[view] = MeasureValue()
        }
    }

    private fun updateMgrsView(labelView: LabelView) {
        lastLocation?.let {
            try {
                // An IllegalArgumentException from the converter means the location is outside its
                // range; the provider text is then left as it was.
                labelView.setValue(coordFormat.formatLocation(it))
                setProviderText(labelView, it)
            } catch (e: IllegalArgumentException) {
                labelView.setValue(appContext.getString(BaseStrings.outOfRange))
            }
        } ?: run {
            labelView.setValue("--")
            setBottomLeftTextViewText(labelView)
        }
    }

    private fun updateUtmView(labelView: LabelView) {
        lastLocation?.let {
            try {
                labelView.setValue(projector.toUtmString(it.latitude, it.longitude))
                setProviderText(labelView, it)
            } catch (e: IllegalArgumentException) {
                // UTM covers 80° S to 84° N only.
                labelView.setValue(appContext.getString(BaseStrings.outOfRange))
            }
        } ?: run {
            labelView.setValue("--")
            setBottomLeftTextViewText(labelView)
        }
    }

    private fun updateProjectedView(
        labelView: LabelView,
        tmField: Int
    ) {
        lastLocation?.let {
            try {
                // Coordinates are joined with a newline so each sits on its own line; a converter
                // error shows its message instead.
                val cf = formatters[tmField]
                labelView.setValue(cf?.formatCoords(it.latitude, it.longitude, "\n") ?: "--")
                setProviderText(labelView, it)
            } catch (e: IllegalArgumentException) {
                labelView.setValue(ErrorFormatter.getMessage(e))
            }
        } ?: run {
            labelView.setValue("--")
            setBottomLeftTextViewText(labelView)
        }
    }

    /**
     * Update a [SpeedView].
     *
     * @param speedView The speed view.
     */
    private fun updateSpeedView(speedView: SpeedView) {
        // The speed is converted by UnitConverter before the view gets it, then redrawn.
        speedView.setSpeed(UnitConverter.convertSpeed(speed.toDouble()))
        speedView.invalidate()
    }

    private fun setRouteCoordinatesValue(labelView: LabelView, coords: RouteCoordinates) {
        // Two lines: an up arrow before upText and a down arrow before downText.
        labelView.setValue("\u2191 ${coords.upText()}\n\u2193 ${coords.downText()}")
    }

    private fun getBasicFields(exclusions: Set<Int>?): ArrayList<Int> {
        // Default group lists pass through filterFields, so only types present in allFieldTypes
        // survive.
        return getFields(
            basicFields,
            intArrayOf(7, 8, 9, 28, 19, 18, 4, 1, 3, 22, 33, 71, 50, 51, 52),
            exclusions
        )
    }

    private fun getCoordinateFields(exclusions: Set<Int>?): ArrayList<Int> {
        // None of the projected types are in the fixed list built in init, so they appear here
        // only when AppFeatures supplies them.
        return getFields(
            gpsFields,
            intArrayOf(23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992),
            exclusions
        )
    }

    /**
     * Get the field set from the config.
     *
     * @param fieldSet The config.
     * @return The field set.
     */
    private fun loadFields(fieldSet: DefaultFieldSet): ArrayList<Int> {
        // A missing key means the set was never saved and yields its defaults; a saved empty
        // string yields an empty list.
        val stValue = getPrefs(fieldSet).getString("tm_fields", null)
        if (stValue == null) return fieldSet.getDefFields()
        return parseFieldList(stValue)
    }

    private fun getNavigationFields(exclusions: Set<Int>?): ArrayList<Int> {
        // Types 31 and 30 are not in the fixed list in init and drop out unless AppFeatures adds
        // them.
        return getFields(navigationFields, intArrayOf(14, 15, 16, 12, 31, 32, 30), exclusions)
    }

    private fun getFields(groupFields: ArrayList<Int>?, defaultFields: IntArray, exclusions: Set<Int>?): ArrayList<Int> {
        // A stored group list is returned only when no exclusions are asked for; otherwise the
        // defaults are filtered again.
        return if (null != groupFields && null == exclusions) groupFields else filterFields(
            defaultFields,
            exclusions
        )
    }

    private fun filterFields(fields: IntArray, exclusions: Set<Int>?): ArrayList<Int> {
        // Keeps the order of the given array; addFieldGroup later sorts by label.
        val list = ArrayList<Int>()
        for (field in fields) {
            if (allFieldTypes.contains(field)) {
                if (exclusions == null || !exclusions.contains(field)) {
                    list.add(field)
                }
            }
        }
        return list
    }

    private fun getGpsStatusText(code: Int): String {
        // Codes 0 to 2 have fixed English text; any other code shows the localized not-available
        // string.
        return when (code) {
            0 -> "Out of service"
            1 -> "Unavailable"
            2 -> "Available"
            else -> appContext.getString(CommonStrings.notAvailable)
        }
    }

    private fun getPrefs(fieldSet: DefaultFieldSet): SharedPreferences {
        // Each field set has its own private preference file, named by getPrefsName.
        return appContext.getSharedPreferences(fieldSet.getPrefsName(), Context.MODE_PRIVATE)
    }

    private fun getCoordSystemLibrary(): CoordSystemLibrary = lazyCoordSystems.value

    private fun getDistanceFields(exclusions: Set<Int>?): ArrayList<Int> {
        return getFields(distanceFields, intArrayOf(2, 26, 10, 24), exclusions)
    }

    /**
     * Returns an [ArrayList] of unassigned information fields.
     *
     * We check all field IDs if a view is used. If not, we have an unassigned field.
     */
    private fun getUnassignedFields(): ArrayList<Int> {
        // Keeps the order of allFieldTypes; the change dialog sorts the result by label.
        val list = ArrayList<Int>()
        val presentTypes: Set<Int> = viewsByType.keys
        for (type in allFieldTypes) {
            if (!presentTypes.contains(type)) {
                list.add(type)
            }
        }
        return list
    }

    private fun readServiceValues() {
        // Copies every value in one pass so all views in an update see one snapshot. Destination
        // values are read only when BitFlags.isSet reports mask 3584, track values only when mask
        // 1024 is also set; otherwise the earlier values stay. On RemoteException, values read
        // before the failure are new and the rest are old.
        try {
            trackingService?.also {
                serviceCapabilities = it.capabilities
                speed = it.speed
                averageSpeed = it.averageSpeed
                distanceTravelled = it.distanceTravelled
                distanceToDestination = it.distanceToDestination
                gpsStatus = it.gpsStatus
                slope = it.slope
                orientation = it.orientation
                verticalSpeed = it.verticalSpeed
                verticalSpeedAvg = it.verticalSpeedAvg
                bearingAccuracy = it.bearingAccuracy
                lastLocation = it.lastLocation
                lastFixTime = it.lastFixTime
                timeToGo = it.timeToGo
                hasDestination = BitFlags.isSet(serviceCapabilities, 3584)
                if (hasDestination) {
                    destinationDistance = it.destinationDistance
                    courseToDestination = it.courseToDestination
                    destinationLabel = it.destinationLabel
                    distanceLabel = UnitConverter.formatDistance(destinationDistance.toDouble(), false, null)
                    bearing = it.bearing
                    hasTrackTime = BitFlags.isSet(serviceCapabilities, 1024)
                    if (hasTrackTime) {
                        trackStartTime = it.trackStartTime
                        elevation = it.elevation
                    }
                }
            }
        } catch (e: RemoteException) {
            Logger.error(e)
        }
    }

    /**
     * Update the given composite view.
     *
     * @param compositeView The composite view.
     * @param tmFieldId The field ID.
     */
    private fun setupCompositeView(compositeView: CompositeValueView, tmFieldId: Int) {
        // Types 18 and 19 take the rotation unit from the compass unit type; 18, 19, 22 and 64 get
        // no label text, all others their field label.
        if (tmFieldId == 18 || tmFieldId == 19) compositeView.unitView?.text =
            OrientationHelper.formatRotation(appContext, UnitConverter.getCompassUnitType())

        val label = if (tmFieldId == 18 ||
            tmFieldId == 19
            || tmFieldId == 22
            || tmFieldId == 64
        ) ""
        else getFieldLabel(appContext, tmFieldId)

        compositeView.labelView.text = label
    }

    /**
     * Update the [LabelView].
     *
     * @param labelView The label view.
     * @param tmFieldId The field ID.
     */
    private fun setupLabelView(labelView: LabelView, tmFieldId: Int) {
        val unitView = labelView.unitView
        // The unit is cleared first so a reused view drops the previous type's unit. valueView
        // must be an AdjustingTextView or the cast throws.
        unitView?.text = ""
        val valueTextView = (labelView.valueView as AdjustingTextView).apply {
            typeface = Typeface.DEFAULT_BOLD
        }

        // Behaviour 0 lets the text wrap; 1 keeps it on one line with the middle cut off; other
        // values keep the view's current setting.
        when (viewFactory.getTextBehavior(tmFieldId)) {
            0 -> valueTextView.setHorizontallyScrolling(false)
            1 -> {
                valueTextView.ellipsize = TextUtils.TruncateAt.MIDDLE
                valueTextView.setHorizontallyScrolling(true)
            }
        }

        valueTextView.text = "--"

        when (tmFieldId) {
            8 -> unitView?.text = ProviderLabel.getLabel("gps")
            10 -> {
                unitView?.text = appContext.getString(StringIds2.unitTime)
                // Sizes the value text for about five characters.
                labelView.setTypicalValueViewTextLength(5)
            }

            23 -> {
                initCoordFormatter(labelView)
                updateLocationView(labelView)
            }

            33 -> unitView?.text = appContext.getString(StringIds2.unitTime)
            40 -> {
                unitView?.text = "m/WGS84"
                updateUtmView(labelView)
            }

            41 -> {
                unitView?.text = "m/WGS84"
                updateMgrsView(labelView)
            }

            50 -> {
                unitView?.text = appContext.getString(StringIds2.unitTimeOfDay)
                // Uses the device's current location so up and down values show before the service
                // delivers one.
                if (routeInfo == null) initRouteCoordinates()
                routeInfo?.let {
                    valueTextView.text = it.upText()
                }
            }

            51 -> {
                unitView?.text = appContext.getString(StringIds2.unitTimeOfDay)
                if (routeInfo == null) initRouteCoordinates()
                routeInfo?.let {
                    valueTextView.text = it.downText()
                }
            }

            56, 57, 58 -> unitView?.text = appContext.getString(StringIds2.unitTime)
            60 -> unitView?.text = "Watt"
            61 -> unitView?.text = "Cals"
            63 -> unitView?.text = "#"
            70 -> unitView?.text = appContext.getString(StringIds2.unitTime)
            71 -> unitView?.text = appContext.getString(StringIds2.unitTime)

            2193, 2263, 3006, 3347, 3348, 4283,
            25830, 25831, 25832, 27700, 28992,
            100000 -> {
                // Only these two exceptions are caught and logged; any other error from set-up
                // propagates.
                try {
                    initProjectedField(labelView, tmFieldId)
                    updateProjectedView(labelView, tmFieldId)
                } catch (e: IllegalAccessException) {
                    Logger.error(e)
                } catch (e: InstantiationException) {
                    Logger.error(e)
                }
            }
        }
    }

    /**
     * Creates the coordinate formatter from the current preferences and shows its unit.
     *
     * @param labelView The label view.
     */
    private fun initCoordFormatter(labelView: LabelView) {
        // Rebuilt from the current preferences on each call; the unit label is only changed when
        // the formatter offers one.
        coordFormatter = CoordFormatFactory.create(appContext, coordFormatPref, coordRefPref)
        coordFormatter?.also { cf ->
            cf.getUnitLabel(appContext)?.also {
                labelView.unitView?.text = it
            }
        }
    }

    fun registerView(view: View, fieldId: Int) {
        // A view registered twice keeps the last id; update() refreshes it with that id.
        synchronized(viewTags) {
            viewTags[view] = fieldId
        }
    }

    @Synchronized
    fun replaceField(oldFieldId: Int, newFieldId: Int) {
        // The same id changes nothing. If oldFieldId is not in fieldOrder, the order stays as it
        // is but update() still runs and configChanged is set.
        if (oldFieldId == newFieldId) return

        val index = fieldOrder.indexOf(oldFieldId)
        if (index != -1) {
            // If newFieldId is already shown, the map now points it at this view, the earlier view
            // loses its entry, and fieldOrder holds the id twice; the change dialog only offers
            // unassigned types.
            fieldOrder[index] = newFieldId
            val rmView = viewsByType.remove(oldFieldId)
            if (rmView != null) {
                val viewClass = viewFactory.getViewClass(newFieldId)
                if (rmView::class.java == viewClass) {
                    viewsByType[newFieldId] = rmView
                    setupView(rmView, newFieldId)
                } else {
                    val newView = viewFactory.createView(appContext, newFieldId)
                    replaceView(rmView, newView)
                    viewsByType[newFieldId] = newView
                    setupView(newView, newFieldId)
                }
            } else {
                Logger.debug("the used view was null !!!")
            }
        }

        update()
        configChanged = true
    }

    fun unregisterView(view: View) {
        synchronized(viewTags) {
            viewTags.remove(view)
        }

    }

    fun getFieldTypes(): Collection<Int> {
        // Read-only view of allFieldTypes.
        return Collections.unmodifiableCollection(allFieldTypes)
    }

    fun getFieldGroups(ctx: Context, excludeUsed: Boolean): ArrayList<FieldGroup> {
        // Rebuilt when there is no cache, when used types must be excluded, or when the cache was
        // built filtered; only an unfiltered cache is reused. ctx supplies the group names.
        if (fieldGroups == null || excludeUsed || fieldGroupsFiltered) {
            fieldGroups = ArrayList()
            fieldGroupsFiltered = excludeUsed
            val exclusions = if (excludeUsed) getUsedFieldTypes() else null
            addFieldGroup(ctx.getString(StringIds2.groupBasic), getBasicFields(exclusions))
            addFieldGroup(ctx.getString(StringIds2.groupDistance), getDistanceFields(exclusions))
            addFieldGroup(
                ctx.getString(StringIds2.groupNavigation) + " / " + ctx.getString(CommonStrings.groupRoute),
                getNavigationFields(exclusions)
            )
            addFieldGroup(ctx.getString(StringIds2.groupCoordinates), getCoordinateFields(exclusions))
        }
        // Non-null here: assigned just above or on an earlier call.
        return fieldGroups!!
    }

    /**
     * Needs to be called whenever new measured values are available.
     */
    fun update() {
        // Order matters: values are read first, the moved flag compares against the coordinates of
        // the last move, all views refresh with that one flag, and only then are the new
        // coordinates stored. From 48.1/11.5 to 48.1/11.6 the flag is true for this whole pass.
        readServiceValues()

        val l = lastLocation
        locationChanged = l != null && (l.latitude != this.lastLatitude || l.longitude != this.lastLongitude)

        for ((key, view) in viewsByType) {
            try {
                updateView(key, view)
            } catch (e: RemoteException) {
                Logger.error(e)
            }
        }

        if (viewTags.isNotEmpty()) {
            for ((view, id) in viewTags) {
                try {
                    updateView(id, view)
                } catch (e: RemoteException) {
                    Logger.error(e)
                }
            }
        }

        l?.also {
            if (locationChanged) {
                lastLongitude = it.longitude
                lastLatitude = it.latitude
            }
        }
    }

    protected fun updateView(id: Int, view: View) {
        // LabelView is checked first; a composite view is routed by its inner value view, and any
        // other view is just redrawn.
        when (view) {
            is LabelView -> updateLabelView(id, view)
            is CompositeValueView -> when (val valueView = view.valueView) {
                is CompassView -> updateCompassView(valueView)
                is SpeedView -> updateSpeedView(valueView)
                is ElevationProfileView -> updateElevationProfile(valueView)
            }

            is SpeedView -> updateSpeedView(view)
            is CompassView -> updateCompassView(view)
            else -> view.invalidate() // fallback - just invalidate
        }
    }

    fun getFieldType(view: View): Int {
        // Linear search over the map; -1 means the view is not a panel field.
        for ((key, value) in viewsByType) {
            if (value == view) {
                return key
            }
        }
        return -1
    }

    /**
     * Key view of the map held right now; after applyConfig swaps in a new map, a set obtained
     * earlier still reflects the old one.
     */
    fun getUsedFieldTypes(): Set<Int> = viewsByType.keys

    fun getViewFactory(): ViewFactory {
        return viewFactory
    }

    /**
     * Show the long click context menu.
     *
     * @param menu       The menu.
     * @param v          The view.
     * @param menuInfo   The menu info.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Change field is always offered; reset only for views whose type passes
        // isFieldResettable. Both items use fixed ids and capture the long-pressed view.
        menu.add(0, 349892, 0, StringHelper.getStringWithSuffix(appContext, StringIds2.changeField, "\u2026"))
            .setOnMenuItemClickListener { menuItem -> showChangeFieldDialog(v, menuItem) }
        if (isViewResettable(v)) menu.add(
            0,
            349893,
            0,
            StringIds2.resetField
        )
            .setOnMenuItemClickListener { menuItem -> onResetFieldClicked(v, menuItem) }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Coordinate keys store the new value and fall through to onCoordFormatChanged; the
        // compass key relabels composite views of types 19, 18 and 15 and returns; any other key
        // is ignored.
        if (prefs == null) return
        if (key == null) return

        when(key) {
            "pref_def_coord_ref" -> {
                prefs.getString("pref_def_coord_ref", "epsg:4326")?.let {
                    coordRefPref = it
                } ?: return
            }
            "pref_def_coord_format" -> {
                prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")?.let {
                    coordFormatPref = it
                } ?: return
            }
            "cb_units_compass_list" -> {
                // A stored value that is not a number makes toInt throw NumberFormatException.
                val defCompassFormat = prefs.getString(key, "10")?.toInt() ?: 10
                val compassValues = arrayListOf(19, 18, 15)
                for (ordField in compassValues) {
                    val compassView = viewsByType[ordField]
                    if (null != compassView) {
                        if (compassView is CompositeValueView) {
                            compassView.unitView?.text =
                                OrientationHelper.formatRotation(
                                    appContext,
                                    defCompassFormat
                                )
                        }
                    }
                }
                return
            }
            else -> return
        }
        onCoordFormatChanged()
    }

    private class FieldLabelComparator : Comparator<FieldLabel> {
        override fun compare(lt1: FieldLabel, lt2: FieldLabel): Int {
            // Plain String order: case-sensitive, not by locale.
            return lt1.label.compareTo(lt2.label)
        }
    }

    /**
     * One ordered group of fields.
     *
     * @param name The group name.
     * @param tmFields The labelled fields of the group.
     */
    class FieldGroup(val name: String, val tmFields: ArrayList<FieldLabel>)

    /**
     * A field label/name. The name is typically a label on the UI.
     *
     * @param label     The text/label.
     * @param fieldType The field type.
     */
    class FieldLabel(val label: String, val fieldType: Int)

    companion object {
        /**
         * Keeps the order of the given list.
         */
        private fun toFieldLabels(context: Context, list: ArrayList<Int>): ArrayList<FieldLabel> {
            val labels = ArrayList<FieldLabel>()
            for (fieldType in list) {
                labels.add(FieldLabel(getFieldLabel(context, fieldType), fieldType))
            }
            return labels
        }

        /**
         * Get the label for the given field ID.
         *
         * @param ctx       The context.
         * @param tmFieldId The field type.
         *
         * @return String
         */
        fun getFieldLabel(ctx: Context, tmFieldId: Int): String {
            // Most types map to a string resource. Types 24 and 26 append the secondary label in
            // brackets, as "<climb rate> (<secondary>)". Types 56 to 63 return fixed English text.
            // Projected types take the library label, and the !! throws if it has none. Unknown
            // types give the not-available string.
            val labelResID = when (tmFieldId) {
                1 -> StringIds2.labelSpeed
                2 -> StringIds2.labelSpeedAvg
                3 -> StringIds2.labelDistance
                4 -> StringIds2.labelVerticalSpeed
                5 -> StringIds2.labelHeading
                6 -> StringIds2.labelCourse
                7 -> StringIds2.labelAccuracy
                8 -> StringIds2.labelGpsAccuracy
                9 -> StringIds2.labelSlope
                10 -> StringIds2.labelDuration
                12 -> CommonStrings.destination
                14 -> StringIds2.labelDistanceToDestination
                15 -> StringIds2.labelCourseToDestination
                16 -> StringIds2.labelDirection
                18 -> StringIds2.labelOrientation
                19 -> CommonStrings.compass
                20 -> StringIds2.labelHeartRate
                21 -> StringIds2.labelBearingAccuracy
                22 -> StringIds2.labelBearing
                23 -> StringIds2.labelLocation
                24 -> return ctx.getString(StringIds2.labelClimbRate) + " (" + ctx.getString(StringIds2.secondaryLabel) + ")"
                26 -> return ctx.getString(StringIds2.labelDistance) + " (" + ctx.getString(StringIds2.secondaryLabel) + ")"
                28 -> StringIds2.labelSlopeAngle
                32 -> StringIds2.labelNextDistance
                33 -> StringIds2.labelFixAge
                40 -> StringIds2.labelUtm
                41 -> StringIds2.labelMgrs
                50 -> CommonStrings.up
                51 -> CommonStrings.down
                52 -> StringIds2.labelUpDown
                55 -> StringIds2.labelPace
                56 -> return "ETA"
                57 -> return "ETR"
                58 -> StringIds2.labelTimeToGo
                60 -> return "Watts"
                61 -> return "Calories"
                62 -> return "GPS Status"
                63 -> return "#Sat"
                64 -> StringIds2.labelSpeedometer
                70 -> StringIds2.labelTime
                71 -> StringIds2.labelFixTime
                2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                    return CoordSystemLibrary.getInstance().getLabel(ctx, tmFieldId)!!
                }
                else -> CommonStrings.notAvailable
            }
            return ctx.getString(labelResID)
        }
    }
}
