/*
 * Binds the given FieldValues' token, so each call reads the token again.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.testpilot.facts.FieldValues

internal fun tokenReference(fieldValues: FieldValues): () -> String = fieldValues::token
