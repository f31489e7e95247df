package X

/** The map hears navigation updates under this name: they are the service's navigation states. */
typealias NavigationUpdateInfo = navigation.NavigationState
