package navigation

/** Keeps track of the instructions given during guidance; the guidance reads nothing from it yet. */
class InstructionTracker
