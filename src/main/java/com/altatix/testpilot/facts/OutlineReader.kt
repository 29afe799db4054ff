package com.altatix.testpilot.facts

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads one screen's source and returns a structural outline: its addressable
 * elements, its early-return states, its network calls and its imports. Every
 * field comes from the file; `null` means "not present".
 */
object OutlineReader {
  /** Size guard: past this many characters the file is never parsed and gets
   *  an outline that names only the file. */
  const val MAX_CHARS = 400_000

  /** Cap on elements recorded per screen. Nodes past the cap still feed the
   *  state and call detectors. */
  const val MAX_NODES = 240

  /**
   * This is the maximum length of recorded gate and guard condition text.
   */
  private const val CONDITION = 120

  /** Tag patterns and the role each implies, checked in order. */
  private val ROLES: List<Pair<Regex, String>> = listOf(
    Regex("^(a|Link|NavLink|Anchor)$") to "link",
    Regex("^(Tab|TabsTrigger|TabTrigger)$") to "tab",
    Regex("^(TabPanel|TabsContent|TabContent)$") to "tabpanel",
    Regex("^(dialog|Dialog|DialogContent|AlertDialog|AlertDialogContent|Modal|ModalContent|Sheet|SheetContent|Drawer|DrawerContent)$") to "dialog",
    Regex("^(Menu|DropdownMenu|DropdownMenuContent|MenuList|ContextMenuContent)$") to "menu",
    Regex("^(MenuItem|DropdownMenuItem|ContextMenuItem|MenubarItem)$") to "menuitem",
    Regex("^(option|SelectItem|Option|ComboboxOption)$") to "option",
    Regex("^(select|Select|SelectTrigger|Combobox|Autocomplete)$") to "combobox",
    Regex("^(h[1-6]|Heading|Title|\\w*Title|PageHeader)$") to "heading",
    Regex("^(textarea|Textarea|TextArea|Input|TextField)$") to "textbox",
    Regex("^(Checkbox)$") to "checkbox",
    Regex("^(Switch)$") to "switch",
    Regex("^(summary)$") to "button",
    Regex("^(button|Button|IconButton|\\w*Trigger|\\w*Button)$") to "button",
  )

  /**
   * The captured family is lowercased and folded: `AlertDialogTrigger` gives "dialog" and
   * `DropdownMenuTrigger` gives "menu".
   */
  private val TRIGGER =
    Regex("^(Dialog|AlertDialog|Sheet|Drawer|Popover|DropdownMenu|Menu|ContextMenu|Select|Collapsible|Accordion|Tooltip|HoverCard)Trigger$")

  private val PANELS = Regex("^(TabPanel|TabsContent|TabContent|AccordionContent|CollapsibleContent)$")

  private val HANDLERS = setOf("onClick", "onSelect", "onPress", "onValueChange", "onOpenChange", "onChange")

  private val NAVIGATE =
    Regex("^(navigate|router\\.(push|replace|navigate)|history\\.push|redirect|goto|navigateTo|location\\.assign)$")

  private val SETTER = Regex("^set[A-Z]\\w*$")

  private val VERBS = setOf("get", "post", "put", "patch", "delete", "head")

  private val CLIENTS =
    Regex("(?i)^(axios|ky|http|https|api|\\\$api|client|request|fetcher|instance|\\w*api|\\w*client|\\w*http)$")

  private val QUERIES = setOf("useQuery", "useSuspenseQuery", "useInfiniteQuery", "queryOptions", "useSWR")

  private val FUNCTIONS =
    setOf("arrow_function", "function_declaration", "function_expression", "method_definition", "function")

  private val LOADING = Regex("(?i)loading|pending|isFetching|!data\\b|!\\w+Data\\b")

  private val ERROR = Regex("(?i)error|isError|failed|notFound")

  private val EMPTY = Regex("(?i)\\.length\\s*===?\\s*0|!\\w+(\\?)?\\.length|empty|\\bnone\\b")

  private val ROLE =
    Regex("(?i)role|admin|permission|(?-i:can[A-Z])\\w*|isOwner|hasRole|allowed|isStaff|isManager|plan|feature|flag")

  fun read(file: String, text: String): ScreenOutline {
    // The size check comes before detection and parsing, so an oversized file costs nothing
    // further.
    if (text.length > MAX_CHARS) return ScreenOutline(files = listOf(file))
    // Only the first 4000 characters are offered for language detection.
    val language = Language.forFile(file) { text.take(4000) } ?: return ScreenOutline(files = listOf(file))
    if (language != Language.TSX && language != Language.TYPESCRIPT && language != Language.JAVASCRIPT) {
      return ScreenOutline(files = listOf(file))
    }
    // Plain TypeScript uses the typescript grammar. TSX and JavaScript both use tsx, which accepts
    // JSX.
    val tree =
      runCatching { SyntaxParser.parse(if (language == Language.TYPESCRIPT) "typescript" else "tsx", text) }.getOrNull()
        ?: return ScreenOutline(files = listOf(file))
    // A failure while outlining still yields the file-only outline.
    return runCatching { read(file, tree) }.getOrDefault(ScreenOutline(files = listOf(file)))
  }

  private fun read(file: String, tree: SyntaxTree): ScreenOutline {
    val nodes = mutableListOf<OutlineNode>()
    val states = mutableListOf<OutlineState>()
    val calls = mutableListOf<CodeCall>()
    val imports = mutableListOf<String>()
    for (node in tree.root.walk()) {
      when (node.kind) {
        "jsx_element", "jsx_self_closing_element" -> if (nodes.size < MAX_NODES) {
          element(file, tree, node)?.let { nodes += it }
        }
        "if_statement" -> state(file, tree, node)?.let { states += it }
        "call_expression" -> call(file, tree, node)?.let { calls += it }
        "import_statement" -> node.field("source")
          ?.let { Strings.literal(tree, it) }
          ?.let { imports += it }
      }
    }
    return ScreenOutline(
      files = listOf(file),
      nodes = nodes.distinct(),
      states = states.distinct(),
      calls = calls.distinct(),
      imports = imports.distinct(),
    )
  }

  // ---- JSX element ---------------------------------------------------------

  /** Outlines one element, or returns `null` when it has neither a role nor a
   *  test id, or when it has no name and no test id and is not a dialog,
   *  tab panel or menu. */
  private fun element(file: String, tree: SyntaxTree, node: SyntaxNode): OutlineNode? {
    val tag = MarkupFacts.tag(tree, node) ?: return null
    val attrs = MarkupFacts.attributes(tree, node)
    val testId = attrs.entries.firstOrNull { it.key in MarkupFacts.TEST_IDS }?.value
    // An explicit `role` attribute wins. Otherwise the first matching pattern in ROLES wins, so
    // `TabsTrigger` is "tab" before the generic `\w*Trigger` button rule.
    val role = attrs["role"] ?: ROLES.firstNotNullOfOrNull { if (it.first.matches(tag)) it.second else null }
      ?: if (tag == "input") inputRole(attrs["type"]) else null
    if (role == null && testId == null) return null
    val label =
      attrs["aria-label"]
        ?: MarkupFacts.text(tree, node)?.takeIf { Strings.readable(it) }
        ?: (
          if (role in setOf("dialog", "tabpanel", "menu", "button", "link", "tab", "menuitem", "heading")) inner(tree, node)
          else null
          )
        ?: attrs["title"]
        ?: attrs["label"]
        ?: attrs["placeholder"]
    // Dialogs, tab panels and menus are kept even without a name or test id, because they contain
    // other elements.
    if (label == null && testId == null && role !in setOf("dialog", "tabpanel", "menu")) return null
    val handlers = handlers(tree, node)
    return OutlineNode(
      role = role ?: "element",
      name = label,
      file = file,
      line = node.startLine,
      testId = testId,
      condition = listOfNotNull(
        if (PANELS.matches(tag)) attrs["value"]?.let { "tab $it" } else null,
        condition(tree, node),
      ).joinToString(" and ").ifEmpty { null }?.take(CONDITION),
      leadsTo = attrs["to"] ?: (if (role == "link" || tag == "a") attrs["href"] else null) ?: handlers.first,
      opens = handlers.second ?: TRIGGER.matchEntire(tag)?.groupValues?.get(1)?.lowercase()
        ?.replace("alertdialog", "dialog")?.replace("dropdownmenu", "menu")
        ?: attrs["aria-haspopup"]?.takeIf { it != "false" },
    )
  }

  /**
   * `hidden` yields no role, so such an input is kept only if it has a test id.
   */
  private fun inputRole(type: String?): String? = when (type) {
    null -> "textbox"

    "button", "submit", "reset", "image" -> "button"

    "checkbox" -> "checkbox"

    "radio" -> "radio"

    "number" -> "spinbutton"

    "search" -> "searchbox"

    "hidden" -> null

    else -> "textbox" // covers every other text-entry type
  }

  // ---- labels ----------------------------------------------------------------

  /** The first readable text among the element's first 80 descendant nodes —
   *  for buttons and links whose label is nested rather than a leaf child
   *  (`<a><Icon/> Home</a>`). */
  private fun inner(tree: SyntaxTree, node: SyntaxNode): String? = node.walk().drop(1).take(80)
    .filter { it.kind == "jsx_text" }
    .map { squash(tree.text(it)) }
    .firstOrNull { it.isNotEmpty() && Strings.readable(it) }

  // ---- what takes effect: navigation and value changes ----------------------

  /** The handlers worth naming: where a tap navigates to (`leads`) and the
   *  first state setter it calls (`opens`). Runs only on already-kept
   *  elements. */
  private fun handlers(tree: SyntaxTree, node: SyntaxNode): Pair<String?, String?> {
    // A full element keeps its attributes on the opening tag, while a self-closing element holds
    // them directly.
    val open = if (node.kind == "jsx_element") node.field("open_tag") else node
    if (open == null) return null to null
    var leads: String? = null
    var opens: String? = null
    for (attribute in open.children) {
      if (attribute.kind != "jsx_attribute") continue
      // The attribute's first child is its name, and only event-handler props are searched.
      if (attribute.children.firstOrNull()?.let { tree.text(it) } !in HANDLERS) continue
      // The walk reaches calls nested inside handler arrow functions. In source order, the first
      // navigation call and the first setter each win.
      for (call in attribute.walk()) {
        if (call.kind != "call_expression") continue
        // Whitespace is removed so that `router . push` still matches NAVIGATE.
        val callee = call.field("function")?.let { tree.text(it) }?.replace(Regex("\\s+"), "").orEmpty()
        when {
          leads == null && callee matches NAVIGATE -> leads = destination(tree, call)
          opens == null && callee matches SETTER -> opens = tree.text(call).replace(Regex("\\s+"), " ").take(60)
        }
      }
    }
    return leads to opens
  }

  /** Where a `navigate`-shaped call goes: its first literal argument
   *  (`navigate('/x')`), or the `to`/`pathname`/`href` of an object argument
   *  (`router.push({ to: '/x' })`). */
  private fun destination(tree: SyntaxTree, call: SyntaxNode): String? {
    val args = call.field("arguments")?.children.orEmpty()
    // A literal first argument takes precedence over any object argument.
    args.firstNotNullOfOrNull { Strings.literal(tree, it) }?.let { return it }
    // A pair with no key is skipped rather than ending the search.
    val target = args.firstOrNull { it.kind == "object" }?.children
      ?.firstOrNull { it.kind == "pair" && tree.text(it.field("key") ?: return@firstOrNull false) in setOf("to", "pathname", "href") }
      ?.field("value")
    return target?.let { Strings.literal(tree, it) }
  }

  // ---- under what condition: the conditions an element renders under --------

  /** Walks the ancestor chain up to the enclosing function and keeps the
   *  conditions this element renders under: an `if` condition when inside its
   *  consequence, a ternary's condition (negated on the alternative side), and
   *  the left operand of an `&&` whose right operand holds the element.
   *  Outermost first. */
  private fun condition(tree: SyntaxTree, node: SyntaxNode): String? {
    val found = mutableListOf<String>()
    var child = node // what the walk came from
    for (ancestor in node.ancestors()) {
      // Stopping at the function boundary keeps conditions from an enclosing component or callback
      // off this element.
      if (ancestor.kind in FUNCTIONS) break // the component's own function ends here
      when (ancestor.kind) {
        "if_statement" -> if (child == ancestor.field("consequence")) {
          ancestor.field("condition")?.let { found += squash(tree.text(it)).removeSurrounding("(", ")") }
        }
        "ternary_expression" -> {
          val test = ancestor.field("condition")?.let { squash(tree.text(it)) }
          if (test != null) {
            when (child) {
              ancestor.field("consequence") -> found += test
              // The alternative side is negated: in `isOpen ? <A/> : <B/>`, B gets "not (isOpen)".
              ancestor.field("alternative") -> found += "not ($test)"
            }
          }
        }
        "binary_expression" -> {
          val left = ancestor.field("left")
          val right = ancestor.field("right")
          // Only an `&&` whose right side is on this path gates the element.
          if (left != null && right != null && child == right && between(tree, left, right).trim() == "&&") {
            found += squash(tree.text(left))
          }
        }
      }
      child = ancestor
    }
    // Conditions are collected innermost first, so the list is reversed. For example, `user &&
    // (open ? <X/> : null)` gives "user and open".
    return found.asReversed().joinToString(" and ").ifEmpty { null }
  }

  /** An early-return state: an `if` inside a function whose consequence
   *  returns markup or `null`, with no function boundary between the `if` and
   *  the `return`. The condition alone decides the kind; what the branch
   *  renders is reported as `shows`. */
  private fun state(file: String, tree: SyntaxTree, node: SyntaxNode): OutlineState? {
    val branch = node.field("consequence") ?: return null
    val ret = branch.walk().firstOrNull { it.kind == "return_statement" } ?: return null
    // A `return` inside a nested callback in the branch belongs to that callback, so it is not an
    // early return of this function.
    if (ret.ancestors().takeWhile { it != node }.any { it.kind in FUNCTIONS }) return null
    val element = ret.walk().firstOrNull { it.kind == "jsx_element" || it.kind == "jsx_self_closing_element" }
    val declines = ret.walk().any { it.kind == "null" }
    if (element == null && !declines) return null
    // An `if` outside every function is never a screen state.
    if (node.ancestors().none { it.kind in FUNCTIONS }) return null // module-level branch
    val guard = node.field("condition")
      ?.let { squash(tree.text(it)).removeSurrounding("(", ")").take(CONDITION) }
      ?: return null
    // Checked in order: role, then error, loading and empty.
    val kind =
      when {
        // The order decides the kind when several patterns match: `isLoadingPermissions` is
        // "role", not "loading", and `isLoading || error` is "error". The role pattern also
        // matches words such as "plan", "flag" and "feature".
        ROLE.containsMatchIn(guard) -> "role"

        ERROR.containsMatchIn(guard) -> "error"

        LOADING.containsMatchIn(guard) -> "loading"

        EMPTY.containsMatchIn(guard) -> "empty"

        else -> "condition"
      }
    // Nested text is preferred, then leaf text, then the tag as `<Spinner>`. "nothing" means the
    // branch only returns `null`.
    val shows =
      element?.let {
        inner(tree, it)
          ?: MarkupFacts.text(tree, it)
          ?: MarkupFacts.tag(tree, it)?.let { tag -> "<$tag>" }
      } ?: "nothing"
    return OutlineState(
      kind = kind,
      condition = guard,
      shows = shows,
      file = file,
      line = node.startLine,
    )
  }

  // ---- network calls -----------------------------------------------------------

  /** A network call: `fetch`-style with a path, a client's verb method
   *  (`api.get('/x')`), or a data-fetching hook reported by its query key. */
  private fun call(file: String, tree: SyntaxTree, node: SyntaxNode): CodeCall? {
    val function = node.field("function") ?: return null
    val arguments = node.field("arguments")?.children.orEmpty()
    val first = arguments.firstOrNull()?.let { Strings.literal(tree, it) }
    val name = tree.text(function).replace(Regex("\\s+"), "")
    when (name) {
      "fetch", "ofetch", "\$fetch" -> {
        val path = first?.takeIf { pathLike(it) } ?: return null
        // The method comes from the options object in the second argument. `fetch('/api/x', {
        // method: 'post' })` gives POST /api/x, and a missing method gives GET.
        val method = arguments.getOrNull(1)?.takeIf { it.kind == "object" }?.children
          ?.firstOrNull { it.kind == "pair" && it.field("key")?.let { key -> tree.text(key) } == "method" }
          ?.field("value")
          ?.let { Strings.literal(tree, it) }
          ?.uppercase()
          ?: "GET"
        return CodeCall(method, path, file, node.startLine)
      }
    }
    if (function.kind == "member_expression") {
      val verb = function.field("property")?.let { tree.text(it) }?.lowercase()
      // Only the last segment of the receiver is tested, so `this.api.get` checks "api".
      val owner = function.field("object")?.let { tree.text(it) }?.substringAfterLast('.')
      // The client pattern ignores case and accepts suffixes, so `userApi` and `httpClient`
      // qualify.
      if (verb in VERBS && owner != null && CLIENTS.matches(owner)) {
        return first?.takeIf { pathLike(it) }?.let { CodeCall(verb!!.uppercase(), it, file, node.startLine) }
      }
    }
    if (name in QUERIES) {
      // A `queryKey` in an options object is used first. Otherwise the first array or string
      // argument is used, as in `useSWR('/x')`.
      val key = arguments.firstOrNull { it.kind == "object" }?.children
        ?.firstOrNull { it.kind == "pair" && it.field("key")?.let { k -> tree.text(k) } == "queryKey" }
        ?.field("value")
        ?: arguments.firstOrNull { it.kind == "array" || it.kind == "string" }
      return key?.let { CodeCall("QUERY", squash(tree.text(it)).take(80), file, node.startLine) }
    }
    return null
  }

  /**
   * A `http` prefix also covers `https`. Containing `/api` anywhere also qualifies.
   */
  private fun pathLike(text: String): Boolean = text.startsWith("/") ||
    text.startsWith("http") ||
    text.startsWith("\u2026/") ||
    text.contains("/api")

  /** The source text between two sibling nodes, e.g. a binary operator. */
  private fun between(tree: SyntaxTree, left: SyntaxNode, right: SyntaxNode): String =
    if (right.startByte <= left.endByte) {
      ""
    } else {
      // The offsets are byte positions into the UTF-8 source, so the gap is decoded from the raw
      // bytes.
      String(tree.bytes, left.endByte, right.startByte - left.endByte, Charsets.UTF_8)
    }

  private fun squash(text: String): String = text.replace(Regex("\\s+"), " ").trim()
}
