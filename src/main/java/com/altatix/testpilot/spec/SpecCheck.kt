/*
 * Checks a Playwright spec written in TypeScript by parsing it once into a syntax tree and running
 * a series of rule checks over that tree. Each check returns problems tagged with a rule name and
 * a line. problems stops with a single syntax problem when the parse has errors. Otherwise it
 * collects every call expression once and passes the tree and that list to each check. The single
 * test function found by test feeds steps, and the top-level steps it returns feed the final-check
 * rule. When a previous spec is given, expectChanges parses it as well and compares the normalized
 * expect statements of the two, using steps(source) to locate a removed check in the new spec.
 */
package com.altatix.testpilot.spec

import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Checks a Playwright spec on its parse tree and lists the problems it finds.
 */
object SpecCheck {
    /**
     * Checks [source], the spec an agent wrote.
     *
     * @param previous the spec that ran, so an edit that rewrites an `expect` is caught;
     *   pass null when there is no spec yet.
     * @param expectChangeAllowed whether a change to the `expect` statements is allowed; when true,
     *   such changes are not reported.
     */
    fun problems(
        source: String,
        previous: String? = null,
        expectChangeAllowed: Boolean = false,
    ): List<SpecProblem> {
        // The source is parsed with the TypeScript grammar. No problem is reported before this
        // point, so a parse error stops every later check.
        val tree = parse(source)
        // A spec that does not parse yields exactly one problem, at the first error node, because
        // the rules below read a tree that would be incomplete.
        if (tree.hasError) return listOf(syntax(tree))

        // The call list is built once and shared by every rule, so each rule filters it instead of
        // walking the tree again.
        val calls = calls(tree.root)
        val problems = mutableListOf<SpecProblem>()

        problems += imports(tree, calls)
        // The problem list is passed in and test appends to it directly. The result is the test's
        // function node, or null when there is no test or more than one.
        val test = test(tree, calls, problems)
        // topSteps stays null without a single test. The expects rule then skips its last-step
        // check, because the missing test has already been reported.
        val topSteps = test?.let { steps(tree, it, problems) }
        problems += stepTitles(tree, calls, test)
        problems += expects(tree, calls, test, topSteps)
        problems += sleeps(tree, calls)
        problems += locators(tree, calls)
        problems += evaluates(tree, calls)
        problems += absoluteUrls(tree, calls)
        // The comparison with the spec that ran happens only when there is one and the caller has
        // not allowed changes to the checks.
        if (previous != null && !expectChangeAllowed) problems += expectChanges(tree, calls, previous)

        // Problems are ordered by line, then by rule name. sortedWith is stable, so problems with
        // the same line and rule keep the order the checks produced them in.
        return problems.distinct().sortedWith(compareBy({ it.line }, { it.rule }))
    }

    /** The test.step calls of a spec, in order, with their titles and lines. */
    fun steps(source: String): List<SpecStep> {
        // The tree's error flag is not checked here. A spec that does not parse still yields
        // whatever step calls its tree holds.
        val tree = parse(source)
        // Every test.step call counts, including nested ones, so index is the position among all
        // steps rather than among top-level steps. A step with no first argument gets an empty
        // title, and a non-string title gets its source text.
        return calls(tree.root)
            .filter { it.isStep(tree) }
            .mapIndexed { index, step ->
                SpecStep(
                    index = index,
                    title = argument(step, 0)?.let { title(tree, it) }.orEmpty(),
                    startLine = step.startLine,
                    endLine = step.endLine,
                )
            }
    }

    // -- The parse. ----------------------------------------------------------------------------------------------

    private const val GRAMMAR = "typescript"

    private fun parse(source: String): SyntaxTree {
        // The TypeScript grammar is requested before every parse, including the parse of strings
        // passed to evaluate and of the previous spec.
        Grammars.ensure(listOf(GRAMMAR))
        return SyntaxParser.parse(GRAMMAR, source)
    }

    private fun calls(root: SyntaxNode): List<SyntaxNode> =
        root.walk().filter { it.kind == "call_expression" }.toList()

    /**
     * Every message starts with "Line N: ", and line is the 1-based line the problem points at.
     */
    private fun problem(rule: String, line: Int, text: String) = SpecProblem(rule, line, "Line $line: $text")

    // -- Syntax. -----------------------------------------------------------------------------------------------

    private fun syntax(tree: SyntaxTree): SpecProblem {
        // The first ERROR node is used if there is one. Otherwise the first zero-width node other
        // than the root, which is how a node the parser had to supply shows up.
        val node =
            tree.root.walk().firstOrNull { it.kind == "ERROR" }
                ?: tree.root.walk().firstOrNull { it !== tree.root && it.startByte == it.endByte }
        val line = node?.startLine ?: 1
        // The line is looked up in the decoded source. getOrNull yields an empty quote for a line
        // past the end instead of throwing.
        val text = tree.bytes.toString(Charsets.UTF_8).lines().getOrNull(line - 1)?.trim().orEmpty()
        return problem(
            "syntax",
            line,
            "the spec does not parse as TypeScript here (`$text`). Fix the syntax: close every bracket, parenthesis and " +
                "string, and write no JSX.",
        )
    }

    // -- Imports. ----------------------------------------------------------------------------------------------

    private const val PLAYWRIGHT = "@playwright/test"

    /**
     * Three things are reported: static imports from anywhere but Playwright or a node: module,
     * import() or require() calls with a string literal naming such a module, and test or expect
     * not imported by name from Playwright.
     */
    private fun imports(tree: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> {
        val out = mutableListOf<SpecProblem>()
        // The names imported from Playwright under their own name. An import such as { test as
        // base } does not count as importing test.
        val named = hashSetOf<String>()
        var playwrightLine: Int? = null

        for (statement in tree.root.walk().filter { it.kind == "import_statement" }) {
            val from = statement.field("source")?.let { unquote(tree, it) } ?: continue
            when {
                from == PLAYWRIGHT -> {
                    // Only the first Playwright import's line is kept, and it is where a missing
                    // test or expect is reported.
                    playwrightLine = playwrightLine ?: statement.startLine
                    for (specifier in statement.walk().filter { it.kind == "import_specifier" }) {
                        val name = specifier.field("name")?.let { tree.text(it) } ?: continue
                        val alias = specifier.field("alias")?.let { tree.text(it) }
                        // An alias equal to the name, as in { test as test }, still counts as
                        // importing the name.
                        if (alias == null || alias == name) named += name
                    }
                }

                // Node's built-in modules under the node: prefix are allowed and produce nothing.
                from.startsWith("node:") -> Unit

                else -> out += outsideImport(statement.startLine, from)
            }
        }

        // Dynamic loads are found among the calls. A template-string argument is not of kind
        // string, so such a load is not read here.
        for (call in calls) {
            val callee = call.field("function") ?: continue
            // && binds tighter than ||, so this is an import(...) call, or a call to the bare
            // identifier require.
            val loads =
                callee.kind == "import" ||
                    callee.kind == "identifier" &&
                    tree.text(callee) ==
                    "require"
            val from =
                argument(call, 0)?.takeIf { it.kind == "string" }?.let { unquote(tree, it) }
            if (loads && from != null && from != PLAYWRIGHT && !from.startsWith("node:")) {
                out += outsideImport(call.startLine, from)
            }
        }

        // For example, importing only expect gives missing = [test] and a message naming `test`
        // alone. Importing neither names both, joined by "and".
        val missing = listOf("test", "expect").filterNot { it in named }
        if (missing.isNotEmpty()) {
            out +=
                problem(
                    "imports",
                    playwrightLine ?: 1,
                    "import ${missing.joinToString(" and ") { "`$it`" }} by name from '$PLAYWRIGHT': " +
                        "import { test, expect } from '$PLAYWRIGHT'.",
                )
        }
        return out
    }

    /**
     * Builds the message shared by static imports and dynamic loads of an outside module, under
     * the "imports" rule.
     */
    private fun outsideImport(line: Int, from: String) =
        problem(
            "imports",
            line,
            "'$from' is imported, but a spec runs on its own. Import only from '$PLAYWRIGHT' and Node's built-ins (such " +
                "as 'node:path'), and write what else you need inside the spec.",
        )

    // -- One test, containing steps with an expect. -------------------------------------------------------------

    private val TEST_CALLS = setOf("test", "test.only", "test.skip", "test.fixme", "test.fail")

    /**
     * Reports every refused modifier on test, then finds the test calls that carry a function. It
     * returns that function only when there is exactly one such call.
     */
    private fun test(tree: SyntaxTree, calls: List<SyntaxNode>, out: MutableList<SpecProblem>): SyntaxNode? {
        for (call in calls) {
            val path = calleePath(tree, call)
            // Any segment of the dotted callee path counts. test.describe.only yields "only" too,
            // since its first segment is test.
            val modifier = path.split('.').firstOrNull { it in REFUSED_MODIFIERS }
            if (path.split('.').first() == "test" && modifier != null) {
                val why =
                    when (modifier) {
                        "only" -> "it would make the runner skip every other test"
                        "skip" -> "a skipped test proves nothing"
                        "fixme" -> "a skipped test proves nothing"
                        else -> "it turns a failing check into a pass"
                    }
                out +=
                    problem(
                        "one-test",
                        call.startLine,
                        "`$path` is refused: $why. Write a plain test('title', async ({ page }) => { … }).",
                    )
            }
        }

        // A call counts as a test only when its callee is one of TEST_CALLS and an argument is a
        // function. A test.only with a callback is therefore both refused above and counted here.
        val tests = calls.filter { calleePath(tree, it) in TEST_CALLS && function(it) != null }
        // With more than one test, the first is kept and each later one is reported. For three
        // tests, the second and third get "test 2 of 3" and "test 3 of 3". With exactly one, the
        // last function argument is returned, so test('t', { tag }, async () => {}) gives the
        // arrow function.
        return when {
            tests.isEmpty() -> {
                out +=
                    problem(
                        "one-test",
                        1,
                        "there is no test. Write exactly one: test('what it proves', async ({ page }) => { … }).",
                    )
                null
            }

            tests.size > 1 -> {
                for (test in tests.drop(1)) {
                    out +=
                        problem(
                            "one-test",
                            test.startLine,
                            "this is test ${tests.indexOf(test) + 1} of ${tests.size}; a spec holds exactly one test(…). " +
                                "Keep one test and make each part of it a test.step.",
                        )
                }
                null
            }

            else -> function(tests.single())
        }
    }

    /**
     * Reads the test function's body, reports top-level statements that act outside a step, and
     * returns the top-level step calls in source order.
     */
    private fun steps(tree: SyntaxTree, test: SyntaxNode, out: MutableList<SpecProblem>): List<SyntaxNode> {
        val body = test.field("body")
        // A concise arrow body such as async ({ page }) => page.goto('/') is not a
        // statement_block, so it is reported and no steps are read.
        if (body == null || body.kind != "statement_block") {
            out +=
                problem(
                    "steps",
                    test.startLine,
                    "the test's body is not a block. Write it as async ({ page }) => { await test.step('title', async () => { … }) }.",
                )
            return emptyList()
        }

        val steps = mutableListOf<SyntaxNode>()
        // Comments in the body are skipped, so a comment between steps is not taken for an action.
        for (statement in body.children.filterNot { it.isComment }) {
            // Only an expression statement whose expression is a test.step call, awaited or not,
            // is taken as a step. A step assigned to a variable is not.
            val step = statement.takeIf { it.kind == "expression_statement" }?.firstNamed()?.unwrapAwait()
            if (step != null && step.isStep(tree)) {
                steps += step
                continue
            }

            // Only the first action inside a non-step statement is reported, so one statement
            // yields at most one problem.
            firstAction(tree, statement)?.let { action ->
                out +=
                    problem(
                        "steps",
                        action.startLine,
                        "`${action.head(tree)}` runs outside a test.step. Put every action and check in a step named as " +
                            "the plan names it: await test.step('Open Clients', async () => { … }).",
                    )
            }
        }

        // The no-step problem is raised only when no step exists anywhere in the body. A body
        // whose steps sit inside a loop or a block gets no such problem, though its top-level
        // statements are still reported above.
        if (steps.isEmpty() && body.walk().none { it.kind == "call_expression" && it.isStep(tree) }) {
            out +=
                problem(
                    "steps",
                    test.startLine,
                    "the test has no test.step. Write one step per plan step: await test.step('Open Clients', async () => { … }).",
                )
        }

        return steps
    }

    /**
     * Depth-first search for the first action in node. It does not enter nested functions or step
     * calls, since code in a callback or a step does not run at the test's top level.
     */
    private fun firstAction(tree: SyntaxTree, node: SyntaxNode): SyntaxNode? {
        if (node.kind in FUNCTIONS) return null

        if (node.kind == "call_expression") {
            if (node.isStep(tree)) return null
            // An expect call, or a call whose last name segment is in ACTIONS, is an action
            // whether or not it is awaited.
            if (node.isExpect(tree) || lastSegment(tree, node) in ACTIONS) return node
        }
        // Any await counts as an action, unless what it awaits is a step.
        if (node.kind == "await_expression") {
            // Only one await is unwrapped, so await await test.step(…) counts as an action.
            val awaited = node.firstNamed()?.unwrapAwait()
            if (awaited == null || !awaited.isStep(tree)) return node
        }
        // Children are tried in order, and the first one holding an action decides.
        for (child in node.children) {
            firstAction(tree, child)?.let { return it }
        }
        return null
    }

    // -- Named steps. ------------------------------------------------------------------------------------------

    private fun stepTitles(tree: SyntaxTree, calls: List<SyntaxNode>, test: SyntaxNode?): List<SpecProblem> {
        // For every step call anywhere in the spec, this checks that it has a written, non-empty,
        // unique title, that its second argument is a function, and that it sits inside the test's
        // function.
        val out = mutableListOf<SpecProblem>()
        // Maps each trimmed title to the line where it first appeared, so a repeat names that
        // line.
        val seen = hashMapOf<String, Int>()

        for (step in calls.filter { it.isStep(tree) }) {
            // Only a string or template-string first argument gives a title, with its quotes
            // dropped and trimmed. A variable title gives null and is reported as unwritten.
            val title = argument(step, 0)?.takeIf { it.kind in STRINGS }?.let { unquote(tree, it).trim() }
            when {
                title == null -> {
                    out +=
                        problem(
                            "steps",
                            step.startLine,
                            "give the step a written title, as the plan names it: test.step('Add a client', async () => { … }).",
                        )
                }

                title.isEmpty() -> {
                    out +=
                        problem(
                            "steps",
                            step.startLine,
                            "the step's title is empty. Name it as the plan names the step: test.step('Add a client', async () => { … }).",
                        )
                }

                // Titles are compared after trimming, so 'Add a client' and ' Add a client ' are
                // reported as duplicates.
                seen.containsKey(title) -> {
                    out +=
                        problem(
                            "steps",
                            step.startLine,
                            "the step title '$title' is also used on line ${seen.getValue(title)}. Give every step its own title.",
                        )
                }

                else -> seen[title] = step.startLine
            }

            // A missing second argument has a null kind, which is not in FUNCTIONS, so it is
            // reported along with a non-function argument.
            if (argument(step, 1)?.kind !in FUNCTIONS) {
                out +=
                    problem(
                        "steps",
                        step.startLine,
                        "the step has no function to run. Write test.step('${title.orEmpty()}', async () => { … }).",
                    )
            }

            // test is the test's function node. A step with no such ancestor is outside the test,
            // which includes a step in a second test. The check is skipped when no single test was
            // found.
            if (test != null && step.ancestors().none { it === test }) {
                out +=
                    problem(
                        "steps",
                        step.startLine,
                        "this test.step is outside the test. Move it into the test's body.",
                    )
            }
        }
        return out
    }

    // -- The check comes last. -------------------------------------------------------------------------------------

    private fun expects(
        tree: SyntaxTree,
        calls: List<SyntaxNode>,
        test: SyntaxNode?,
        steps: List<SyntaxNode>?,
    ): List<SpecProblem> {
        if (calls.none { it.isExpect(tree) }) {
            return listOf(
                problem(
                    "expect",
                    test?.startLine ?: 1,
                    "the test checks nothing. End it with a step that checks the outcome: " +
                        "await expect(page.getByRole('row', { name })).toBeVisible().",
                ),
            )
        }

        // Without a single test or without top-level steps there is no last step to check. Those
        // cases are reported by test and steps.
        val last = steps?.lastOrNull() ?: return emptyList()
        // Any expect call inside the last step counts, including one in a nested step or a
        // callback.
        if (last.walk().any { it.kind == "call_expression" && it.isExpect(tree) }) return emptyList()

        // The title shown is the string's contents, or the argument's source text when it is not a
        // string.
        val title = argument(last, 0)?.let { title(tree, it) }.orEmpty()
        return listOf(
            problem(
                "expect",
                last.startLine,
                "the last step '$title' checks nothing. End the test with a step that checks the outcome with expect, " +
                    "such as await expect(page.getByRole('row', { name })).toBeVisible().",
            ),
        )
    }

    // -- waitForTimeout and setTimeout. -------------------------------------------------------------------------

    private fun sleeps(tree: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> =
        calls.mapNotNull { call ->
            val path = calleePath(tree, call)
            // waitForTimeout is matched by its last name segment on any receiver. setTimeout is
            // matched by its full path, bare or on any object.
            when {
                lastSegment(tree, call) == "waitForTimeout" -> {
                    problem(
                        "no-sleep",
                        call.startLine,
                        "$path waits a fixed time and makes the test flaky; wait for what you need instead: " +
                            "await expect(locator).toBeVisible().",
                    )
                }

                // test.setTimeout sets the test's time limit; it waits for nothing.
                (path == "setTimeout" || path.endsWith(".setTimeout")) && path != "test.setTimeout" -> {
                    // For example, window.setTimeout is reported, but test.setTimeout is not.
                    problem(
                        "no-sleep",
                        call.startLine,
                        "setTimeout waits a fixed time and makes the test flaky; wait for what you need instead: " +
                            "await expect(locator).toBeVisible(), or await page.waitForURL('/path').",
                    )
                }

                else -> null
            }
        }

    // -- CSS and XPath selectors. ------------------------------------------------------------------------------

    private val CSS_QUERIES = setOf("$", "$\$", "\$eval", "\$\$eval")
    /**
     * Page and frame methods that accept a selector string as their first argument. They are
     * reported only when called directly on page or frame with a string literal.
     */
    private val SELECTOR_METHODS =
        setOf(
            "click",
            "dblclick",
            "fill",
            "type",
            "press",
            "check",
            "uncheck",
            "setChecked",
            "hover",
            "tap",
            "focus",
            "selectOption",
            "setInputFiles",
            "textContent",
            "innerText",
            "innerHTML",
            "inputValue",
            "getAttribute",
            "isVisible",
            "isHidden",
            "isChecked",
            "isEnabled",
            "isDisabled",
            "isEditable",
            "dispatchEvent",
            "dragAndDrop",
        )
    /**
     * Receivers are matched by identifier text, so a page held under another name is not checked.
     */
    private val PAGES = setOf("page", "frame")
    private val PICKS = setOf("nth", "first", "last")

    /**
     * Reports CSS and XPath selectors, selector-based page methods, and nth/first/last picks, then
     * reports any remaining string that starts with xpath= anywhere in the spec.
     */
    private fun locators(tree: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> {
        val out = mutableListOf<SpecProblem>()
        // Selector strings already reported by a call, so the XPath scan below does not report
        // page.locator('xpath=…') a second time.
        val reported = hashSetOf<SyntaxNode>()
        val instead =
            "Find it by what a person sees: getByRole('button', { name: 'Save' }), getByLabel, getByText, " +
                "getByPlaceholder, or getByTestId."

        for (call in calls) {
            // Only calls on a member such as page.locator(…) are examined, and a bare call is
            // skipped.
            val member = call.field("function")?.takeIf { it.kind == "member_expression" } ?: continue
            val name = member.field("property")?.let { tree.text(it) } ?: continue
            val receiver = member.field("object")
            val selector = argument(call, 0)

            when {
                // The branches are tried in order and the first match wins. Each call yields at
                // most one problem here.
                name in CSS_QUERIES -> {
                    out += problem("locators", call.startLine, "${calleePath(tree, call)} finds elements by a CSS selector. $instead")
                }

                // Only a string or template-string argument is reported. locator(variable) passes.
                name == "locator" && selector?.kind in STRINGS -> {
                    reported += selector!!
                    out +=
                        problem(
                            "locators",
                            call.startLine,
                            "locator(${tree.text(selector)}) finds the element by a CSS or XPath selector. $instead",
                        )
                }

                name == "waitForSelector" -> {
                    out +=
                        problem(
                            "locators",
                            call.startLine,
                            "waitForSelector waits on a CSS selector. Wait on a locator instead: " +
                                "await expect(page.getByRole('dialog', { name: 'New client' })).toBeVisible().",
                        )
                }

                // page.click('#save') is reported, while a click called on a locator, or on
                // another receiver, is not.
                name in SELECTOR_METHODS && receiver?.kind == "identifier" && tree.text(receiver) in PAGES &&
                    selector?.kind in STRINGS -> {
                    reported += selector!!
                    out +=
                        problem(
                            "locators",
                            call.startLine,
                            "${calleePath(tree, call)}(${tree.text(selector)}, …) acts on a selector string. " +
                                "Act on a locator instead: await page.getByRole('button', { name: 'Save' }).$name().",
                        )
                }

                // Matched on any receiver by method name alone, so any call named first, last or
                // nth is reported.
                name in PICKS -> {
                    out +=
                        problem(
                            "locators",
                            call.startLine,
                            ".$name() picks one of several matches and hides that the locator is ambiguous. " +
                                "Make the locator match exactly one element: add { name } or { exact: true }, narrow it " +
                                "with .filter({ hasText }), or start from the row or region that holds it.",
                        )
                }
            }
        }

        // Leading whitespace is ignored, so ' xpath=//a' is caught as well.
        for (string in tree.root.walk()
            .filter { it.kind in STRINGS && it !in reported && unquote(tree, it).trimStart().startsWith("xpath=") }) {
            out += problem("locators", string.startLine, "${tree.text(string)} is an XPath selector. $instead")
        }
        return out
    }

    // -- evaluate() instead of a locator. ------------------------------------------------------------------------

    private val EVALUATES = setOf("evaluate", "evaluateHandle", "evaluateAll", "\$eval", "\$\$eval")
    /**
     * Methods which, called inside the page, act on an element directly.
     */
    private val PAGE_ACTIONS = setOf("click", "dblclick", "dispatchEvent", "submit", "requestSubmit", "focus", "blur", "select")
    /**
     * Element properties whose assignment sets state inside the page.
     */
    private val PAGE_FIELDS = setOf("value", "checked", "selected", "selectedIndex", "innerHTML", "innerText", "textContent")

    private fun evaluates(tree: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> =
        calls.mapNotNull { call ->
            if (lastSegment(tree, call) !in EVALUATES) return@mapNotNull null
            // The expressions it runs, whether written inline or as a string to be run.
            val acts =
                call.field("arguments")?.children.orEmpty().any { argument ->
                    if (argument.kind in FUNCTIONS) {
                        // An inline function argument is walked as part of the spec's own tree.
                        actsInPage(tree, argument)
                    } else if (argument.kind in STRINGS) {
                        // A string argument is unquoted and parsed as TypeScript on its own, then
                        // walked in its own tree.
                        val script = parse(unquote(tree, argument))
                        actsInPage(script, script.root)
                    } else {
                        false
                    }
                }
            if (!acts) return@mapNotNull null

            problem(
                "no-evaluate-actions",
                call.startLine,
                "${calleePath(tree, call)} clicks, sets a value or dispatches an event inside the page, " +
                    "which skips Playwright's checks that the element is visible, enabled and ready. " +
                    "Do it with a locator: await page.getByRole('button', { name: 'Save' }).click(), " +
                    "or await page.getByLabel('Name').fill(value).",
            )
        }

    /**
     * True when the code under node calls one of PAGE_ACTIONS, constructs something whose name
     * ends in Event, or assigns to a member named in PAGE_FIELDS. For example, el.value = 'x',
     * el.click() and new MouseEvent('click') all match.
     */
    private fun actsInPage(tree: SyntaxTree, node: SyntaxNode): Boolean =
        node.walk().any { inner ->
            when (inner.kind) {
                "call_expression" -> {
                    // Matched by the last name segment, so el.click() and form.requestSubmit()
                    // both count.
                    lastSegment(tree, inner) in PAGE_ACTIONS
                }

                "new_expression" -> {
                    // The constructor's source text is tested, so new window.KeyboardEvent(…)
                    // matches as well.
                    val constructor = inner.field("constructor")?.let { tree.text(it) }
                    constructor?.endsWith("Event") == true
                }

                "assignment_expression", // element.value = …
                "augmented_assignment_expression", // element.checked = !element.checked
                ->
                    inner.field("left")?.takeIf { it.kind == "member_expression" }?.field("property")?.let { tree.text(it) } in
                        PAGE_FIELDS

                else -> false
            }
        }

    // -- Absolute URLs. ------------------------------------------------------------------------------------------

    private fun absoluteUrls(tree: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> =
        calls.mapNotNull { call ->
            if (lastSegment(tree, call) != "goto") return@mapNotNull null

            // Only a string-literal URL is checked. A URL held in a variable or built by a call
            // passes.
            val url = argument(call, 0)?.takeIf { it.kind in STRINGS }?.let { unquote(tree, it) } ?: return@mapNotNull null
            if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
                return@mapNotNull null
            }

            // The suggested path starts at the first slash after ://, keeping query and fragment.
            // A URL with no slash after the host gives "/".
            val after = url.substringAfter("://")
            val path = after.indexOf('/').let { if (it < 0) "/" else after.substring(it) }
            problem(
                "absolute-url",
                call.startLine,
                "${calleePath(tree, call)}('$url') names the server, but the runner gives the base URL. " +
                    "Go to the path: ${calleePath(tree, call)}('$path').",
            )
        }

    // -- The expect statements an edit did not keep. ----------------------------------------------------------

    /** The expect assertions, as the normalized source text of the statements that make them, with their lines. */
    private fun expectStatements(tree: SyntaxTree, calls: List<SyntaxNode>): List<Pair<String, Int>> {
        // Only the expect(…) call itself is matched, not the matcher after it, so each assertion's
        // chain is found by its inner expect call.
        val expects = calls.filter { it.isExpect(tree) }

        // Expect calls that share one statement count as one assertion.
        val once = expects.map { it.statement() }.distinct()
        // For example, await expect(a).toBe(1); in one spec and await expect(a).toBe(1) in the
        // other give the same text and match.
        return once.map { tree.text(it).normalize() to it.startLine }
    }

    /**
     * Climbs from a node to the nearest enclosing statement or declaration. At a function or block
     * boundary it stops and returns the node just below it, such as a concise arrow body.
     */
    private fun SyntaxNode.statement(): SyntaxNode {
        var node = this
        while (true) {
            val parent = node.parent ?: return node
            // The statement test runs before the boundary test, so an expression statement
            // directly inside a block is returned, not the block.
            if (parent.kind.endsWith("statement") || parent.kind.endsWith("declaration")) return parent
            // Stop at the boundary of a function or block.
            if (parent.kind in FUNCTIONS || parent.kind == "statement_block") return node
            node = parent
        }
    }

    /**
     * Matches a run of whitespace of any length, newlines included.
     */
    private val WHITESPACE = Regex("""\s+""")

    /** Drops whitespace, keeping one space only between two word characters, and drops a trailing semicolon. */
    private fun String.normalize() =
        replace(WHITESPACE) {
            // Neighbours are looked up in the original string, not in the partly replaced one, so
            // each run is judged by the characters around it in the source.
            val before = getOrNull(it.range.first - 1)
            val after = getOrNull(it.range.last + 1)
            // Example: "await  expect(a) . toBe( 1 );" becomes "await expect(a).toBe(1)". The run
            // between two words keeps one space, and runs next to punctuation are dropped.
            if (before.isWordChar() && after.isWordChar()) " " else ""
        }.removeSuffix(";")

    /**
     * Counts letters, digits, underscore and $ as word characters, the characters a TypeScript
     * identifier is built from.
     */
    private fun Char?.isWordChar() = this != null && (isLetterOrDigit() || this == '_' || this == '$')

    /**
     * Compares the spec that ran with the new one, check by check, as a multiset of normalized
     * statements. Checks present in both are matched off, and the remainder is reported as
     * changed, new or gone.
     */
    private fun expectChanges(tree: SyntaxTree, calls: List<SyntaxNode>, previous: String): List<SpecProblem> {
        val old = parse(previous)
        // A previous spec that does not parse gives nothing to compare, so no change is reported.
        if (old.hasError) return emptyList()

        // Each new check that matches a kept one removes that one entry. Two identical old checks
        // need two identical new ones to be fully matched.
        val kept = expectStatements(old, calls(old.root)).toMutableList()
        val added =
            expectStatements(tree, calls).filter { (text, _) ->
                val at = kept.indexOfFirst { it.first == text }
                if (at >= 0) kept.removeAt(at)
                at < 0
            }
        // Whatever old checks were not matched are the removed ones, kept in old-spec order.
        val removed = kept.toList()

        val agree =
            "A fix may change how a step finds its element or waits, never what a check expects. Put it back as " +
                "it was, or ask the developer to agree to the change."

        // Added and removed checks are paired in order; each pair is a changed check, the rest are new or gone.
        val out = mutableListOf<SpecProblem>()
        // Example: old [A, B] and new [A, C] leave added [C] and removed [B], which pair as "B
        // became C". zip stops at the shorter list.
        for ((next, was) in added.zip(removed)) {
            out += problem("expect-changed", next.second, "the check `${was.first}` became `${next.first}`. $agree")
        }
        // New checks beyond the number removed have no old check to pair with, so each is reported
        // as new.
        for ((text, line) in added.drop(removed.size)) out += problem("expect-changed", line, "the check `$text` is new. $agree")

        // Only when more checks were removed than added are some left unpaired, and only then are
        // both specs' steps read.
        if (removed.size > added.size) {
            val oldSteps = steps(previous)
            val newSteps = steps(tree.bytes.toString(Charsets.UTF_8))
            for ((text, was) in removed.drop(added.size)) {
                // Point at the step that held the check in the spec that ran, found again by its title;
                // line 1 when no step has that title now.
                val title = oldSteps.filter { was in it.startLine..it.endLine }.maxByOrNull { it.startLine }?.title
                val step = newSteps.firstOrNull { it.title == title }
                out += problem("expect-changed", step?.startLine ?: 1, "the check `$text` (line $was of the spec that ran) is gone. $agree")
            }
        }
        return out
    }

    // -- Tree helpers. -----------------------------------------------------------------------------------------

    private fun argument(node: SyntaxNode, index: Int): SyntaxNode? =
        node.field("arguments")?.children?.filterNot { it.isComment }?.getOrNull(index)

    /**
     * The last argument that is a function, so options placed between the title and the callback
     * are passed over.
     */
    private fun function(node: SyntaxNode): SyntaxNode? =
        node
            .field("arguments")
            ?.children
            ?.lastOrNull { it.kind in FUNCTIONS }

    /**
     * Gives the callee's dotted path, or "?" for a call with no function field.
     */
    private fun calleePath(tree: SyntaxTree, call: SyntaxNode): String {
        val callee = call.field("function") ?: return "?"
        return path(tree, callee)
    }

    /**
     * Builds a dotted path from the callee. For example, page.getByRole('x').click gives
     * "page.getByRole().click", and (await f()).g gives "f().g". Kinds it does not know become
     * "?".
     */
    private fun path(tree: SyntaxTree, node: SyntaxNode): String =
        when (node.kind) {
            "identifier", "property_identifier", "this" -> tree.text(node)
            "member_expression" -> "${node.field("object")?.let { path(tree, it) } ?: "?"}.${
                node.field("property")?.let { tree.text(it) } ?: "?"}"

            "call_expression" -> "${calleePath(tree, node)}()"
            // Look through await, the non-null assertion and parentheses to the expression inside.
            "await_expression", "non_null_expression", "parenthesized_expression" -> node.firstNamed()?.let { path(tree, it) } ?: "?"
            else -> "?"
        }

    /**
     * Gives the name after the last dot, or a bare function's name. It gives null for callees such
     * as f()() or an indexed member.
     */
    private fun lastSegment(tree: SyntaxTree, call: SyntaxNode): String? {
        val callee = call.field("function") ?: return null
        return when (callee.kind) {
            "member_expression" -> callee.field("property")?.let { tree.text(it) }
            "identifier" -> tree.text(callee)
            else -> null
        }
    }

    /**
     * Matches only a callee spelled exactly test.step. A step called through another name or a
     * renamed test is not recognised.
     */
    private fun SyntaxNode.isStep(tree: SyntaxTree) = kind == "call_expression" && calleePath(tree, this) == "test.step"

    /**
     * The callee path must be exactly expect, expect.soft or expect.poll. A matcher such as
     * expect(x).toBe(1) has the path "expect().toBe", so only the inner call matches.
     */
    private fun SyntaxNode.isExpect(tree: SyntaxTree): Boolean {
        if (kind != "call_expression") return false
        return when (calleePath(tree, this)) {
            "expect", "expect.soft", "expect.poll" -> true

            else -> false
        }
    }

    /**
     * Unwraps one level of await. It returns the node itself when it is not awaited or the await
     * has no named child.
     */
    private fun SyntaxNode.unwrapAwait(): SyntaxNode =
        if (this.kind == "await_expression") this.firstNamed() ?: this else this

    /**
     * Drops the first and last characters, the quotes or backticks. The contents of a template
     * string, including its ${…}, are kept as written.
     */
    private fun unquote(tree: SyntaxTree, node: SyntaxNode): String {
        val raw = tree.text(node)
        // Text shorter than two characters has no pair of quotes to drop and is returned whole.
        return if (raw.length >= 2) raw.substring(1, raw.length - 1) else raw
    }

    /** A step's title: the unquoted string, or the argument's source text when it is not a string. */
    private fun title(tree: SyntaxTree, node: SyntaxNode): String =
        if (node.kind in STRINGS) unquote(tree, node) else tree.text(node)

    /**
     * The first line of the node's source, trimmed, so a multi-line action is quoted by its
     * opening line only.
     */
    private fun SyntaxNode.head(tree: SyntaxTree): String = tree.text(this).lineSequence().first().trim()

    /**
     * Node kinds that start a function. They mark the boundary where firstAction and statement
     * stop, and where a callback argument is recognised.
     */
    private val FUNCTIONS =
        setOf(
            "arrow_function",
            "function_expression",
            "function",
            "generator_function",
            "function_declaration",
            "method_definition",
        )
    /**
     * String kinds that hold literal text. The template_string kind lets backtick titles,
     * selectors and URLs be checked like quoted ones.
     */
    private val STRINGS = setOf("string", "template_string")

    /** The modifiers refused on test: test.only, test.skip, test.fixme and test.fail. */
    private val REFUSED_MODIFIERS = setOf("only", "skip", "fixme", "fail")

    /** The calls that drive the browser; outside a step they are reported. */
    private val ACTIONS =
        setOf(
            "goto",
            "reload",
            "goBack",
            "goForward",
            "click",
            "dblclick",
            "fill",
            "type",
            "press",
            "pressSequentially",
            "check",
            "uncheck",
            "setChecked",
            "hover",
            "tap",
            "focus",
            "blur",
            "clear",
            "selectOption",
            "setInputFiles",
            "dragTo",
            "dragAndDrop",
            "dispatchEvent",
            "evaluate",
            "waitForURL",
            "waitForLoadState",
            "waitForResponse",
            "waitForRequest",
            "scrollIntoViewIfNeeded",
        )
}
