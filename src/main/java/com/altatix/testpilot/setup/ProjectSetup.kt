package com.altatix.testpilot.setup

import com.altatix.client.request.TestSetupRequest
import com.altatix.client.response.TestApiDocsCheckResponse
import com.altatix.client.response.TestApiDocsResponse
import com.altatix.client.response.TestApiDocumentResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestSignInCheckResponse
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.scenario.ApiContract
import java.nio.file.Path

/**
 * Save project configuration and run the checks that depend on it: sign-in
 * capture, the captured session, the docs reader.
 */
interface ProjectSetup {
  /** The saved setup of a project. */
  suspend fun setup(project: String): TestSetupResponse

  /** Keep the sign-in scripts so project runs can sign in too. */
  suspend fun keepSignIn(
    project: String,
    target: String? = null,
  ): TestSetupResponse?

  /** Drop a kept sign-in script. */
  suspend fun forgetSignIn(
    project: String,
    target: String? = null,
  ): TestSetupResponse?

  /** Save how this project gets access: sign-in rules, plus the token name it looks for. */
  suspend fun save(
    project: String,
    request: TestSetupRequest,
  ): TestSetupResponse?

  /** Watch one real sign-in to see which token sign-in gave back. */
  suspend fun captureToken(
    project: String,
    target: String? = null,
  ): TestSetupResponse?

  /** Check that the captured session still gets you in. */
  suspend fun checkSignIn(
    project: String,
    target: String? = null,
  ): TestSignInCheckResponse?

  /** The permissions the signed-in user holds. */
  suspend fun access(
    project: String,
    origin: String? = null,
  ): TestAccess?

  /** Where the captured session is kept. */
  suspend fun session(project: String): Path?

  /** Read the docs a project keeps of its own API, optionally for one [origin]. */
  suspend fun apiDocs(
    project: String,
    origin: String? = null,
  ): TestApiDocsResponse?

  /** Check the named [source]'s operations against the served document. */
  suspend fun checkApiDocs(
    project: String,
    source: String,
  ): TestApiDocsCheckResponse?

  /** The assembled contract for a project. */
  suspend fun contract(project: String): ApiContract?

  /** The open document a host serves: the running API's own word about itself. */
  suspend fun apiDocument(
    project: String,
    target: String? = null,
  ): TestApiDocumentResponse
}
