/*
 * Lists the stages a tracked navigation moves through and maps each to a fixed English label.
 * NavigationState parcels these by ordinal, so reordering the constants changes how saved values
 * read back.
 */
package navigation

import android.content.Context

enum class NavigationStatus {
    NotStarted, SearchingStart, OnRoute, OffRoute, SearchingBackToRoute, RouteEndReached;

    fun getDescription(ctx: Context): String {
        return when (this) {
            NotStarted -> {
                "Not started"
            }

            SearchingStart -> {
                "Searching for Route start"
            }

            OnRoute -> {
                "On Route"
            }

            OffRoute -> {
                "Off Route"
            }

            SearchingBackToRoute -> {
                "Searching back to route"
            }

            RouteEndReached -> {
                "End of route reached"
            }
        }
    }
}
