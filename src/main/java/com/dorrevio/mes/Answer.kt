/*
 * Holds one answer's value, note and evidence, each defaulting to empty.
 */
package com.dorrevio.mes

data class Answer(
    val value: String = "",
    val note: String = "",
    val evidence: String = "",
)
