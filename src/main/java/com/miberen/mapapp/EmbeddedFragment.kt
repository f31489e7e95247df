package com.miberen.mapapp

import androidx.fragment.app.Fragment

/**
 * A fragment the map screen embeds over its map (menu action 44 adds and removes it).
 */
class EmbeddedFragment : Fragment()
