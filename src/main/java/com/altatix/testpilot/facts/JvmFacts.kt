/*
 * Walks a parsed Kotlin or Java syntax tree and turns three kinds of node into TestFact records:
 * validation and security annotations, precondition and authenticate calls, and throws that look
 * like refusals. read visits the nodes in walk order and hands each one to a handler by node kind.
 * Every handler appends to the one shared list, so facts come out in source walk order. Annotation
 * and throw handlers work on the node's source text. owner climbs the ancestors to name the
 * declaration an annotation sits on, and Strings.first supplies the messages for calls and throws.
 */
package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/** Kotlin / Java. Validation and guards from annotations; business rules recognized by what they do, not what they are named. */
internal object JvmFacts {
    /**
     * Matched against the simple annotation name after any package prefix is stripped, so a
     * qualified and an unqualified use give the same rule.
     */
    private val VALIDATION =
        setOf(
            "NotBlank",
            "NotEmpty",
            "NotNull",
            "Email",
            "Size",
            "Min",
            "Max",
            "Pattern",
            "Positive",
            "PositiveOrZero",
            "Negative",
            "NegativeOrZero",
            "Past",
            "PastOrPresent",
            "Future",
            "FutureOrPresent",
            "DecimalMin",
            "DecimalMax",
            "Length",
            "Range",
            "URL",
            "Digits",
            "AssertTrue",
            "AssertFalse",
        )
    private val GUARDS =
        setOf("PreAuthorize", "Secured", "RolesAllowed", "Authenticated", "PermitAll", "DenyAll")

    private val ANNOTATION = Regex("""^@(?:\w+:)?([\w.]+)\s*(?:\((.*)\))?$""", RegexOption.DOT_MATCHES_ALL)
    private val MESSAGE = Regex("""message\s*=\s*"([^"]*)"""")

    /** Preconditions: the lambda is the message of the rule it enforces. */
    private val PRECONDITIONS = setOf("require", "check", "requireNotNull", "checkNotNull")

    /** Declarations an annotation can attach to. */
    private val OWNERS =
        setOf(
            "class_parameter",
            "parameter",
            "property_declaration",
            "formal_parameter",
            "field_declaration",
            "function_declaration",
            "method_declaration",
            "class_declaration",
        )

    /** HTTP status names a refusal may mention, with their codes. */
    private val STATUS =
        mapOf(
            "BAD_REQUEST" to 400,
            "UNAUTHORIZED" to 401,
            "FORBIDDEN" to 403,
            "NOT_FOUND" to 404,
            "CONFLICT" to 409,
            "GONE" to 410,
            "UNPROCESSABLE_ENTITY" to 422,
            "UNPROCESSABLE_CONTENT" to 422,
            "TOO_MANY_REQUESTS" to 429,
        )
    /**
     * Tested as a substring of the simple exception type name, so "InvalidStateException" counts
     * through "Invalid".
     */
    private val REFUSAL =
        Regex("BadRequest|Validation|Conflict|Forbidden|NotFound|Unauthori[sz]ed|IllegalArgument|Refus|Invalid|Unprocessable")
    /**
     * Any standalone three-digit number from 400 to 499.
     */
    private val STATUS_NUMBER = Regex("""\b4\d\d\b""")

    fun read(
        file: String,
        tree: SyntaxTree,
    ): List<TestFact> {
        val facts = mutableListOf<TestFact>()
        for (node in tree.root.walk()) {
            // Every other node kind adds nothing.
            when (node.kind) {
                "annotation", "marker_annotation" -> annotation(file, tree, node, facts)
                "call_expression" -> call(file, tree, node, facts)
                "jump_expression", "throw_statement" -> refusal(file, tree, node, facts)
            }
        }
        return facts
    }

    /**
     * Annotation facts: validation annotations become rules, security annotations guards.
     */
    private fun annotation(
        file: String,
        tree: SyntaxTree,
        node: SyntaxNode,
        facts: MutableList<TestFact>,
    ) {
        // Text that does not fit the annotation pattern yields no fact.
        val match = ANNOTATION.find(tree.text(node).trim()) ?: return
        // "javax.validation.constraints.NotNull" becomes "NotNull".
        val name = match.groupValues[1].substringAfterLast('.')
        val arguments = match.groupValues[2].trim()
        val owner = owner(tree, node)
        when (name) {
            in VALIDATION -> {
                // Rebuilds the annotation as written, for example "@Size(min = 1)", or "@Email"
                // when there are no arguments.
                val rule = "@$name" + if (arguments.isEmpty()) "" else "($arguments)"
                val message = MESSAGE.find(arguments)?.groupValues?.get(1)
                // The text prefers the annotation's own message, then the owner's name, then the
                // annotation name. The detail reads like "email: @Email", or just the rule when
                // there is no owner.
                facts +=
                    TestFact(
                        kind = "rule",
                        file = file,
                        line = node.startLine,
                        text = message ?: owner ?: name,
                        detail = listOfNotNull(owner, rule).joinToString(": "),
                    )
            }
            in GUARDS ->
                facts +=
                    TestFact(
                        kind = "guard",
                        file = file,
                        line = node.startLine,
                        text = when {
                            // These two need no sign-in: one lets anyone in, the other no one.
                            name == "PermitAll" -> "Open to anyone ($name)"
                            name == "DenyAll" -> "Refused to everyone ($name)"
                            // With arguments, @PreAuthorize("hasRole('ADMIN')") reads "Needs
                            // PreAuthorize hasRole('ADMIN')". Only the outer quotes are trimmed.
                            arguments.isEmpty() -> "Needs a sign-in ($name)"
                            else -> "Needs $name " + arguments.trim('"')
                        },
                        detail = owner,
                    )
        }
    }

    /**
     * Precondition and guard calls. The lambda of a precondition is the
     * message of the rule it enforces.
     */
    private fun call(
        file: String,
        tree: SyntaxTree,
        node: SyntaxNode,
        facts: MutableList<TestFact>,
    ) {
        // Only a bare identifier callee qualifies, so a qualified call such as
        // Preconditions.check(...) is skipped.
        val callee = node.children.firstOrNull()?.takeIf { it.kind == "simple_identifier" }?.let(tree::text) ?: return
        val suffix = node.children.firstOrNull { it.kind == "call_suffix" } ?: return
        val arguments = suffix.children.firstOrNull { it.kind == "value_arguments" }
        when (callee) {
            in PRECONDITIONS -> {
                // A precondition without a trailing lambda, such as require(x > 0), has no message
                // and yields no fact.
                // The trailing lambda sits in the call_suffix of an outer call_expression around this call.
                val trailing = node.parent?.takeIf { it.kind == "call_expression" && it.firstNamed() === node } ?: node
                // Takes the last call_suffix of the chosen call, where a trailing lambda sits.
                val lambda = trailing.children.lastOrNull { it.kind == "call_suffix" }?.children?.firstOrNull { it.kind == "annotated_lambda" } ?: return
                val message = Strings.first(tree, lambda) ?: return
                facts +=
                    TestFact(
                        kind = "rule",
                        file = file,
                        line = node.startLine,
                        text = message,
                        detail = arguments?.let { tree.text(it).removeSurrounding("(", ")").trim().take(120) },
                    )
            }
            "authenticate" ->
                facts +=
                    TestFact(
                        kind = "guard",
                        file = file,
                        line = node.startLine,
                        text = "Needs a sign-in",
                        detail = arguments?.let { tree.text(it).take(80) },
                    )
        }
    }

    /**
     * A refusal: a throw carrying a status or a refusing exception type, and a message.
     */
    private fun refusal(
        file: String,
        tree: SyntaxTree,
        node: SyntaxNode,
        facts: MutableList<TestFact>,
    ) {
        val text = tree.text(node)
        // jump_expression also covers return, break and continue, which stop here.
        if (!text.startsWith("throw")) return
        val creation =
            node.walk().firstOrNull {
                it.kind == "call_expression" || it.kind == "object_creation_expression"
            } ?: return
        // "new com.x.BadRequestException(...)" reduces to "BadRequestException", and
        // "ResponseStatusException(HttpStatus.CONFLICT, ...)" to "ResponseStatusException".
        val type =
            tree
                .text(creation)
                .substringBefore('(')
                .substringAfter("new ")
                .trim()
                .substringAfterLast('.')
        // A status name anywhere in the throw wins, checked in map order. Only if none appears is
        // a 4xx number looked for after the first parenthesis. HttpStatus.NOT_FOUND gives 404;
        // HttpException(409, ...) gives 409.
        val status =
            STATUS.entries
                .firstOrNull { Regex("\\b${it.key}\\b").containsMatchIn(text) }
                ?.value ?: STATUS_NUMBER.find(text.substringAfter('('))?.value?.toInt()
        // A throw needs either a status or a refusing type name to count.
        if (status == null && !REFUSAL.containsMatchIn(type)) return
        val message = Strings.first(tree, creation) ?: return
        facts +=
            TestFact(
                kind = "rule",
                file = file,
                line = node.startLine,
                text = message,
                detail = listOfNotNull(status?.let { "answers $it" }, type).joinToString(" · "),
            )
    }

    /** The name of the declaration an annotation attaches to. */
    private fun owner(
        tree: SyntaxTree,
        node: SyntaxNode,
    ): String? {
        // The nearest enclosing declaration of an owner kind; returns null when there is none.
        val declaration = node.ancestors().firstOrNull { it.kind in OWNERS } ?: return null
        // Tries the declaration's name field first. Next it tries the first variable declarator,
        // as in a Kotlin property or a Java field. Last it tries a direct identifier child.
        val name =
            declaration.field("name")
                ?: declaration.children
                    .firstOrNull { it.kind == "variable_declaration" || it.kind == "variable_declarator" }
                    ?.let { it.field("name") ?: it.children.firstOrNull { c -> c.kind == "simple_identifier" || c.kind == "identifier" } }
                ?: declaration.children.firstOrNull { it.kind == "simple_identifier" || it.kind == "type_identifier" }
        return name?.let(tree::text)
    }
}
