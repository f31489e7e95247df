package sensors

/** The screen point under the name the route editor gives its segment ends. */
typealias DeleteDialogFragment = ScreenPoint
