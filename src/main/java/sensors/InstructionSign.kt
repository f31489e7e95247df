package sensors

/**
 * A turn instruction of a route: its sign, text, distance (metres) and time (ms) to the next
 * instruction, and the interval of route point indices it covers.
 */
class InstructionSign {

    /** The kinds of turn; stored by ordinal, so the order is fixed. */
    enum class TurnSign {
        CONTINUE, TURN_SLIGHT_LEFT, TURN_LEFT, TURN_SHARP_LEFT, TURN_SLIGHT_RIGHT, TURN_RIGHT,
        TURN_SHARP_RIGHT, KEEP_LEFT, KEEP_RIGHT, U_TURN_LEFT, U_TURN_RIGHT, USE_ROUNDABOUT,
        LEAVE_ROUNDABOUT, REACHED_VIA, FINISH
    }

    var id = -1L
    var text: String? = null
    var distance = 0.0
    var time = 0L
    var sign: TurnSign = TurnSign.CONTINUE
    var intervalStart = 0
    var intervalEnd = 0
}
