/*
 * An unchecked exception that carries a numeric status with its message.
 */
package com.altatix.testpilot

class TestPilotException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
