/*
 * Exception carrying a numeric status and string code alongside its message.
 */
package com.dorrevio.mes

class ApiFailure(
    val status: Int,
    val code: String,
    message: String,
) : Exception(message)
