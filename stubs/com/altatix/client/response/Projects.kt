// Replacement for the maker's com.altatix.client.response project and setup types: written from this project's callers.
package com.altatix.client.response

/** A project: a folder (root) and a sub-folder of it (path, "" for the whole folder). */
data class TestProjectResponse(
    val id: String,
    val root: String,
    val name: String,
    val path: String,
    val createdAt: Long,
    val updatedAt: Long,
)

/** How an API target signs in: the header the token goes in, and the login call that gives it. */
data class TestApiAuth(
    val header: String = "Authorization",
    val loginPath: String? = null,
    val userField: String = "email",
    val passwordField: String = "password",
    val tokenPath: String = "token",
    val origin: String? = null,
)

/** One target of a project: a web app or an API, where it answers and how it signs in. */
data class TestTarget(
    val id: String,
    val kind: String,
    val name: String,
    val origin: String,
    val runner: String? = null,
    val signIn: String = "none",
    val username: String? = null,
    val hasSecret: Boolean = false,
    val apiAuth: TestApiAuth? = null,
    val apiDocs: String? = null,
    val signedIn: Boolean = false,
    val sessionKept: Boolean = false,
)

/** A project's setup: its targets, the single web/API view of them, API docs and context. */
data class TestSetupResponse(
    val project: String,
    val targets: List<TestTarget> = emptyList(),
    val web: String? = null,
    val api: String? = null,
    val runner: String? = null,
    val signIn: String = "none",
    val username: String? = null,
    val hasSecret: Boolean = false,
    val sessionKept: Boolean = false,
    val apiAuth: TestApiAuth? = null,
    val apiDocs: String = "code",
    val context: List<String> = emptyList(),
    val suggested: List<String> = emptyList(),
)

/** The outcome of a sign-in check, with the setup after it. */
data class TestSignInCheckResponse(val ok: Boolean, val message: String, val setup: TestSetupResponse)

/** One choice of API description: its value, its kind and its label. */
data class TestApiDocsOption(val value: String, val kind: String, val label: String)

/** The API descriptions a project can choose from. */
data class TestApiDocsResponse(val options: List<TestApiDocsOption>)

/** What a check of an API description found. */
data class TestApiDocsCheckResponse(
    val reference: String,
    val title: String? = null,
    val documented: Int = 0,
    val sample: List<String> = emptyList(),
    val problem: String? = null,
)

/** The API description in use, as an OpenAPI document. */
data class TestApiDocumentResponse(
    val source: String,
    val target: String?,
    val origin: String?,
    val document: Map<String, Any?>,
    val problem: String? = null,
)

/** The files of a project, maybe cut short. */
data class TreeResponse(val files: List<String> = emptyList(), val truncated: Boolean = false)
