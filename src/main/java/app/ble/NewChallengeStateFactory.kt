/*
 * Supplies a fresh ChallengeState on each invoke, wherever a factory function is expected.
 */
package app.ble

object NewChallengeStateFactory : Function0<ChallengeState> {

    override fun invoke() = ChallengeState()
}
