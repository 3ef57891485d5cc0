/*
 * Asks ChallengeService.handleConnection to close the antenna named by a parsed address triple; if
 * that throws, including a failed String cast, the device is cleared by address.
 */
package app.ble

import gate.GateAntennaId

suspend fun ChallengeService.disconnectAntenna(
    challengeService: ChallengeService,
    parsedAddress: Triple<*, *, *>,
    address: String
) {
    try {
        ChallengeService.handleConnection(
            challengeService,
            GateAntennaId(parsedAddress.first as String, parsedAddress.second as String, parsedAddress.third as String),
            "App disconnect request"
        )
    } catch (x: Throwable) {
        challengeService.clearDevice(address)
    }
}
