/*
 * Three-valued outcome that AlgorithmEvaluationResultCallback reports, allowing NO_RESULT beside
 * TRUE and FALSE.
 */
package com.evberel.corealgorithm.model

enum class EvaluationResult {
    TRUE,
    FALSE,
    NO_RESULT
}
