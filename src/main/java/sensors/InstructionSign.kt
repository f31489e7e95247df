package sensors

import android.content.Context
import com.miberen.mapapp.R

/**
 * A turn instruction of a route: its sign, text, distance (metres) and time (ms) to the next
 * instruction, and the interval of route point indices it covers.
 */
class InstructionSign {

    /** The kinds of turn; stored by ordinal, so the order is fixed. */
    enum class TurnSign {
        CONTINUE, TURN_SLIGHT_LEFT, TURN_LEFT, TURN_SHARP_LEFT, TURN_SLIGHT_RIGHT, TURN_RIGHT,
        TURN_SHARP_RIGHT, KEEP_LEFT, KEEP_RIGHT, U_TURN_LEFT, U_TURN_RIGHT, USE_ROUNDABOUT,
        LEAVE_ROUNDABOUT, REACHED_VIA, FINISH;

        /** What the driver is told to do, in words. */
        fun getText(ctx: Context): String? = ctx.getString(when (this) {
            CONTINUE -> R.string.turn_continue
            TURN_SLIGHT_LEFT -> R.string.turn_slight_left
            TURN_LEFT -> R.string.turn_left
            TURN_SHARP_LEFT -> R.string.turn_sharp_left
            TURN_SLIGHT_RIGHT -> R.string.turn_slight_right
            TURN_RIGHT -> R.string.turn_right
            TURN_SHARP_RIGHT -> R.string.turn_sharp_right
            KEEP_LEFT -> R.string.turn_keep_left
            KEEP_RIGHT -> R.string.turn_keep_right
            U_TURN_LEFT -> R.string.turn_u_turn_left
            U_TURN_RIGHT -> R.string.turn_u_turn_right
            USE_ROUNDABOUT -> R.string.turn_use_roundabout
            LEAVE_ROUNDABOUT -> R.string.turn_leave_roundabout
            REACHED_VIA -> R.string.turn_reached_via
            FINISH -> R.string.turn_finish
        })
    }

    var id = -1L
    var text: String? = null
    var distance = 0.0
    var time = 0L
    var sign: TurnSign = TurnSign.CONTINUE
    var intervalStart = 0
    var intervalEnd = 0
}
