/*
 * Pairs the navigation instructions config with a private instruction tracker instance.
 */
package navigation

class GuidanceController(private val config: NavInstructionsConfig) {
    private val instructionTracker = InstructionTracker()
}
