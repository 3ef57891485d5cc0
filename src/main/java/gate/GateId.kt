/*
 * Pairs companyId and deviceId into a value compared by both fields.
 */
package gate

data class GateId (
    val companyId: String,
    val deviceId: String
) {}
