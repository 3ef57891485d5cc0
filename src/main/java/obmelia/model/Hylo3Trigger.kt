/*
 * Carries the reason a gate trigger was reported.
 */
package obmelia.model

data class Hylo3Trigger(val reason: TriggerReason)
