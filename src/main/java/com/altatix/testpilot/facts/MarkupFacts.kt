/*
 * Walks a parsed JSX syntax tree and turns what it finds into TestFact records, returning them
 * with the file's import sources. read first maps label htmlFor values to label text, then visits
 * each node of root.walk(): elements give text, test id and field facts, object pairs are tried as
 * Zod/Yup schema fields and otherwise as route guards, and method definitions only as guards. tag,
 * attributes and text read an element's opening tag and direct text children for all of these
 * steps. Facts are appended to one shared list in walk order.
 */
package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/** Reads what a markup file exposes: visible text, field rules, and route guards. */
object MarkupFacts {

    /**
     * Attribute values here count as readable text; a bare attribute, which attributes reports as
     * "true", gives no fact.
     */
    private val TEXT_ATTRIBUTES = setOf("aria-label", "title", "placeholder", "alt", "label")
    /**
     * The element uses the first of these found in its own attribute order, not in this set's
     * order.
     */
    val TEST_IDS = setOf("data-testid", "data-test-id", "data-test", "data-cy", "testID")

    private val FIELD_TAGS = setOf("input", "textarea", "select")
    /**
     * Suffix match only, so "EmailInput" counts as a field while "InputGroup" does not.
     */
    private val FIELD_COMPONENT = Regex("(Input|TextField|Field|Select|Textarea|TextArea|Checkbox|Switch|Combobox)$")

    /**
     * This order sets the order of rules in a field's description.
     */
    private val FIELD_RULES = listOf("required", "minLength", "maxLength", "min", "max", "pattern", "step")
    /**
     * Only call chains whose base identifier is one of these names are read as schema fields.
     */
    private val SCHEMA_ROOTS = setOf("z", "yup")

    // Target of a `redirect({ to: "..." })` call
    private val REDIRECT_TO = Regex("to\\s*:\\s*['\"`]([^'\"`]+)['\"`]")

    /**
     * labelFor is built before the main walk, so a label placed after its input still names it;
     * with duplicate htmlFor values, toMap keeps the last.
     */
    fun read(file: String, tree: SyntaxTree): Pair<List<TestFact>, List<String>> {
        val facts = mutableListOf<TestFact>()
        val imports = mutableListOf<String>()
        val root = tree.root
        val elements = root.walk().filter { it.kind == "jsx_element" || it.kind == "jsx_self_closing_element" }.toList()
        // a <label htmlFor="x"> names the field with id "x"
        val labelFor = elements.mapNotNull { el ->
            if (tag(tree, el) != "label") return@mapNotNull null
            // Labels without htmlFor or without direct text add no mapping.
            val htmlFor = attributes(tree, el)["htmlFor"] ?: return@mapNotNull null
            text(tree, el)?.let { htmlFor to it }
        }.toMap()

        for (node in root.walk()) {
            when (node.kind) {
                "jsx_element", "jsx_self_closing_element" -> element(file, tree, node, labelFor, facts)
                "import_statement" -> node.field("source")?.let { Strings.literal(tree, it) }?.let { imports.add(it) }
                "pair" -> if (schemaField(file, tree, node, facts) == null) guard(file, tree, node, facts)
                "method_definition" -> guard(file, tree, node, facts)
            }
        }
        return facts to imports
    }

    private fun element(file: String, tree: SyntaxTree, node: SyntaxNode, labelFor: Map<String, String>, facts: MutableList<TestFact>) {
        val tag = tag(tree, node) ?: return
        val attrs = attributes(tree, node)
        val body = text(tree, node)
        val line = node.startLine

        // Text a person reads; JSX with runtime values in it is marked as such.
        if (body != null && Strings.readable(body)) {
            // For <p>Hi {name}</p> the text is "Hi", because only jsx_text children are joined,
            // and the note is "p, with values".
            facts.add(TestFact("text", file, line, body, tag + if (dynamic(node)) ", with values" else ""))
        }
        for ((name, value) in attrs.filterKeys { it in TEXT_ATTRIBUTES }) {
            // "true" also stands for a bare attribute, so it is never taken as text.
            if (value != "true" && Strings.readable(value)) {
                facts.add(TestFact("text", file, line, value, "$tag $name"))
            }
        }
        // For <button data-testid="save">Save</button> the fact value is "save" and the note is
        // button "Save"; aria-label wins over the body text.
        attrs.entries.firstOrNull { it.key in TEST_IDS }?.let { (_, value) ->
            val identity = attrs["aria-label"] ?: body
            facts.add(TestFact("testid", file, line, value, listOfNotNull(tag, identity?.let { "\"$it\"" }).joinToString(" ")))
        }
        if (tag in FIELD_TAGS || FIELD_COMPONENT.containsMatchIn(tag)) {
            field(file, tree, node, tag, attrs, labelFor, facts)
        }
    }

    private fun field(file: String, tree: SyntaxTree, node: SyntaxNode, tag: String, attrs: Map<String, String>, labelFor: Map<String, String>, facts: MutableList<TestFact>) {
        // Hidden and button-like inputs take no typed value, so they give no field fact.
        if (attrs["type"] in setOf("hidden", "submit", "button", "reset")) return
        val wrapping = node.ancestors().firstOrNull { it.kind == "jsx_element" && tag(tree, it) == "label" }
        // Name order: label found through id, wrapping label text, label, aria-label, placeholder,
        // name; with none of these, no fact is added.
        val name = attrs["id"]?.let { labelFor[it] } ?: wrapping?.let { text(tree, it) }
            ?: attrs["label"] ?: attrs["aria-label"] ?: attrs["placeholder"] ?: attrs["name"] ?: return

        // An explicit type wins; the "Checkbox" test is case-sensitive on the tag.
        val kind = attrs["type"] ?: when {
            tag.lowercase() == "textarea" -> "text"
            tag.lowercase() == "select" -> "select"
            "Checkbox" in tag -> "checkbox"
            else -> "text"
        }
        val parts = mutableListOf(kind)
        // The name attribute is listed only when it differs from the shown name.
        attrs["name"]?.takeIf { it != name }?.let { parts.add("name $it") }
        // required (bare) and maxLength={20} give "required" and "maxLength 20".
        for (rule in FIELD_RULES) attrs[rule]?.let { parts.add(if (it == "true") rule else "$rule $it") }
        FieldValues.suggest(kind, attrs)?.let { parts.add("try \"$it\"") }

        // <input type="email" name="email" aria-label="Email" required/> gives name "Email" and
        // parts "email · name email · required", plus any suggestion.
        facts.add(TestFact("field", file, node.startLine, name, parts.joinToString(" · ")))
    }

    /** Returns null when this pair is not a Zod/Yup field. */
    private fun schemaField(file: String, tree: SyntaxTree, pair: SyntaxNode, facts: MutableList<TestFact>): Unit? {
        // Quotes are trimmed so "email" and email give the same key.
        val key = pair.field("key")?.let { tree.text(it).trim('"', '\'') } ?: return null
        val call = pair.field("value")?.takeIf { it.kind == "call_expression" } ?: return null
        val (root, chain) = chain(tree, call) ?: return null
        if (root !in SCHEMA_ROOTS || chain.isEmpty()) return null

        // A message stated in the schema becomes a fact of its own.
        for ((method, args, message) in chain) {
            if (message != null) {
                // z.string().min(3, "Too short") under key name gives a fact "Too short" with note
                // "name: min 3".
                facts.add(TestFact("rule", file, pair.startLine, message, "$key: $method" + if (args.isEmpty()) "" else " $args"))
            }
        }
        val parts = chain.joinToString(" · ") { (method, args, _) -> listOf(method, args).filter { it.isNotEmpty() }.joinToString(" ") }
        // For the same chain the summary is "string · min 3".
        facts.add(TestFact("rule", file, pair.startLine, key, parts))
        // A non-null result tells read to skip the guard check for this pair.
        return Unit
    }

    /**
     * Follows receivers from the outermost call inward; addFirst keeps the list in source order. A
     * receiver that is neither a call nor an identifier, as in z.coerce.number(), yields null.
     */
    private fun chain(tree: SyntaxTree, call: SyntaxNode): Pair<String, List<Triple<String, String, String?>>>? {
        val calls = ArrayDeque<Triple<String, String, String?>>()
        var node: SyntaxNode? = call
        while (node?.kind == "call_expression") {
            val function = node.field("function") ?: return null
            val arguments = node.field("arguments")
            if (function.kind != "member_expression") {
                return function.takeIf { it.kind == "identifier" }?.let { tree.text(it) to calls.toList() }
            }
            val name = function.field("property")?.let { tree.text(it) } ?: return null
            val args = arguments?.children.orEmpty()
            // The message is the first string literal argument or the message of an object
            // argument.
            val message = args.firstNotNullOfOrNull { Strings.literal(tree, it) ?: messageOf(tree, it) }
            // Other arguments are kept as source text, each cut to 40 characters.
            val rest = args.filter { Strings.literal(tree, it) == null && messageOf(tree, it) == null }
                .joinToString(", ") { tree.text(it).take(40) }
            calls.addFirst(Triple(name, rest, message))
            val receiver = function.field("object") ?: return null
            if (receiver.kind == "identifier") return tree.text(receiver) to calls.toList()
            node = receiver
        }
        return null
    }

    private fun messageOf(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.kind != "object") return null
        val pair = node.children.firstOrNull { it.kind == "pair" && it.field("key")?.let(tree::text) == "message" }
        return pair?.field("value")?.let { Strings.literal(tree, it) }
    }

    private fun guard(file: String, tree: SyntaxTree, node: SyntaxNode, facts: MutableList<TestFact>): Unit? {
        // Object pairs carry their name as key, method definitions as name.
        val name = (node.field("key") ?: node.field("name"))?.let(tree::text)
        if (name != "beforeLoad" && name != "loader") return null
        val body = tree.text(node)
        if ("redirect(" !in body) return null
        // Searching only after the first "redirect(" skips any earlier to: in the body.
        val destination = REDIRECT_TO.find(body.substringAfter("redirect("))?.groupValues?.get(1)
        val message = destination?.let { "Redirects to $it before the page loads" } ?: "Redirects before the page loads"
        // The first source line containing the substring if, trimmed and cut to 120 characters;
        // null when no line has it.
        val condition = body.lines().firstOrNull { "if" in it }?.trim()?.take(120)
        facts.add(TestFact("guard", file, node.startLine, message, condition))
        return Unit
    }

    fun tag(tree: SyntaxTree, element: SyntaxNode): String? {
        // A self-closing element is its own tag; a full element reads its open_tag.
        val tag = if (element.kind == "jsx_element") element.field("open_tag") else element
        val name = tag?.field("name") ?: tag?.children?.firstOrNull { it.kind == "identifier" || it.kind == "member_expression" }
        return name?.let(tree::text)
    }

    fun attributes(tree: SyntaxTree, element: SyntaxNode): Map<String, String> {
        val tag = if (element.kind == "jsx_element") element.field("open_tag") else element
        // The first child is the name and the second the value; a missing value means "true".
        // Expressions are kept only as string literals, numbers or booleans, otherwise the
        // attribute is left out; duplicate names keep the last.
        return (tag?.children ?: return emptyMap()).filter { it.kind == "jsx_attribute" }.mapNotNull { attribute ->
            val name = attribute.children.firstOrNull()?.let(tree::text) ?: return@mapNotNull null
            val value = attribute.children.getOrNull(1)
            val text = when {
                value == null -> "true"
                value.kind == "jsx_expression" -> value.children.singleOrNull()?.let {
                    Strings.literal(tree, it) ?: if (it.kind == "number" || it.kind == "true" || it.kind == "false") tree.text(it) else null
                }
                else -> Strings.literal(tree, value)
            }
            text?.let { name to it }
        }.toMap()
    }

    /** Joins the element's direct jsx_text children into one line; null when there is none. */
    fun text(tree: SyntaxTree, element: SyntaxNode): String? {
        val joined = element.children.filter { it.kind == "jsx_text" }.joinToString(" ") { tree.text(it).trim() }
        // Runs of whitespace collapse to one space, so text split across lines reads as one line.
        return joined.replace(Regex("\\s+"), " ").trim().ifEmpty { null }
    }

    /**
     * True when any direct child is a JSX expression, which marks text that holds runtime values.
     */
    private fun dynamic(element: SyntaxNode) = element.children.any { it.kind == "jsx_expression" }
}
