package app.ble

/**
 * State of one challenge exchange; NewChallengeStateFactory supplies a new one per call.
 */
class ChallengeState
