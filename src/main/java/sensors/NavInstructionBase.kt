package sensors

/** A navigation instruction as the guidance shows it. */
interface NavInstructionBase {
    val sign: InstructionSign.TurnSign
    val instructionText: String?
    val distanceMeters: Double
    val exitNumber: Int
}
