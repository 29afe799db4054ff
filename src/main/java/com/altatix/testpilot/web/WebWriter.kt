/*
 * Agent contract consuming a WebTurn and producing a WebMove.
 */
package com.altatix.testpilot.web

import com.altatix.testpilot.agent.TestPilotAgent

interface WebWriter : TestPilotAgent<WebTurn, WebMove>
