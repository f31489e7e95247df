package navigation

/** Settings of the spoken and shown guidance; the guidance reads none yet. */
class NavInstructionsConfig
