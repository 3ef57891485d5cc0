/*
 * Receives an evaluation's outcome, distance and message; Algorithm.setAlgorithmCallback registers
 * it.
 */
package com.evberel.corealgorithm.model

fun interface AlgorithmEvaluationResultCallback {
    fun onEvaluationFinished(evaluationResult: EvaluationResult, distance: Double, message: String)
}
