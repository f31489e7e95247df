package app.ui

import androidx.fragment.app.DialogFragment

/** Base of the picker dialogs shown over the map (the route list): a plain dialog fragment. */
abstract class CompassDrawView : DialogFragment()
