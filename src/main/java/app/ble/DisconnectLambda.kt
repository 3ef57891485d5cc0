package app.ble

import gate.GateAntennaId

suspend fun ChallengeService.DisconnectLambda(
    challengeService: ChallengeService,
    hasBluetooth: Triple<*, *, *>,
    address: String
) {
    // All three Triple components must be Strings; a failed cast or any other error falls back to
    // clearDevice.
    try {
        ChallengeService.handleConnection(
            challengeService,
            GateAntennaId(hasBluetooth.first as String, hasBluetooth.second as String, hasBluetooth.third as String),
            "App disconnect request"
        )
    } catch (x: Throwable) {
        challengeService.clearDevice(address)
    }
}
