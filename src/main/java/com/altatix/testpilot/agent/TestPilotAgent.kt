package com.altatix.testpilot.agent

/**
 * An agent of TestPilot: it takes an input of type [I] and, after whatever model calls and tool runs it
 * needs, answers an output of type [O].
 */
public interface TestPilotAgent<I, O> {

  /** The agent's name, as its activity shows it. */
  public val name: String

  /** Does the agent's work for [input]. */
  public suspend fun run(input: I): O
}
