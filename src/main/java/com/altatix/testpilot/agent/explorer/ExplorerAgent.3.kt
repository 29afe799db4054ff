package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionTool
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.AriaOutline
import com.altatix.automator.web.ExplorePage
import com.altatix.testpilot.agent.TestPilotAgent
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * The agent for an exploring session: it offers the tools a session calls and keeps the page as it
 * was last looked at.
 */
class ExplorerAgent(
    private val page: ExplorePage,
) : TestPilotAgent<ExplorerSession, SessionEnd> {
    // The page as last looked at: its path, its outline tree, and the tree's parsed nodes.
    private var url = "/"
    /**
     * Holds no outline until look first runs; look replaces it and the nodes together.
     */
    private var tree = ""
    private var nodes: List<AriaNode> = emptyList()

    /**
     * Built anew on each call. Tools that set acting act on the page; look, begin_use_case, the
     * note tools and ask_engineer leave it unset. Required arguments differ by tool: look, scroll
     * and verify require none, press requires only key, and upload requires name and kind but not
     * role.
     */
    private fun tools(): List<SessionTool> {
        return listOf(
            SessionTool(
                name = "look",
                description =
                    "Look at the page again: where it is, its tree (compacted: runs of rows folded; " +
                        "name a region and a page to see more of one), its requests, and the " +
                        "engineer's map of what the code renders here. First line: what it shows.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("region", "A part of the page by its line in the tree: `table`, `list \"Clients\"`, `dialog \"New client\"`.")
                        .addIntegerProperty("page", "The page of that region's rows, from 1.")
                        .build(),
            ) { args -> look(args.string("region"), args.int("page") ?: 1) },
            SessionTool(
                name = "open",
                description = "Open a path of the app, as typing it in the address bar.",
                parameters = path("The path, from /: /clients?status=open."),
                acting = true,
            ) { args -> open(args) },
            SessionTool(
                name = "click",
                description =
                    "Click a link, tab, menu item, option, combobox, row, or a button that " +
                        "opens something, by its role and exact name from the tree. To save, " +
                        "create, edit or remove, use commit.",
                parameters = target(),
                acting = true,
            ) { args -> click(args) },
            SessionTool(
                name = "type",
                description =
                    "Type text into a field (textbox, searchbox, combobox, spinbutton), " +
                        "replacing what it holds. {run} becomes the scan's token. Nothing is sent.",
                parameters = field("text", "The text; {run} becomes the scan's token."),
                acting = true,
            ) { args -> type(args) },
            SessionTool(
                name = "select",
                description = "Choose an option in a select box.",
                parameters = field("option", "The option's label."),
                acting = true,
            ) { args -> select(args) },
            SessionTool(
                name = "press",
                description =
                    "Press a key: Enter, Tab, Escape, ArrowDown, ArrowUp, ArrowLeft, ArrowRight, " +
                        "Home, End, PageDown, PageUp, Space; in a field when its role and name are given.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("key", "The key.")
                        .addStringProperty("role", "The field's role, when the key goes to one.")
                        .addStringProperty("name", "The field's exact name.")
                        .addStringProperty("intent", IntentHint)
                        .required("key")
                        .build(),
                acting = true,
            ) { args -> press(args) },
            SessionTool(
                name = "history",
                description = "Go back, forward, or reload the page (to see whether what you did persisted).",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addEnumProperty("move", listOf("back", "forward", "reload"))
                        .required("move")
                        .build(),
                acting = true,
            ) { args -> history(args) },
            SessionTool(
                name = "verify",
                description =
                    "Check what the page shows now: text shown, an element by role and name, or " +
                        "the address containing something. A walked use case ends with one. Recorded " +
                        "as a check of the use case's test.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("text", "Text that must be shown.")
                        .addStringProperty("role", "An element's role.")
                        .addStringProperty("name", "Its exact name.")
                        .addStringProperty("url", "Text the address must contain.")
                        .addStringProperty("intent", IntentHint)
                        .build(),
                acting = true,
            ) { args -> verify(args) },
            SessionTool(
                name = "commit",
                description =
                    "Save, create, submit, edit or remove: a button that changes data, clicked only " +
                        "when the data is the scan's own (made with {run}, or its row shows the token). " +
                        "Pay, send, publish, invite and sign out are never done.",
                parameters = target(),
                acting = true,
            ) { args -> commit(args) },
            SessionTool(
                name = "check",
                description = "Tick a checkbox, radio or switch.",
                parameters = target(),
                acting = true,
            ) { args -> check(args) },
            SessionTool(
                name = "uncheck",
                description = "Untick a checkbox or switch.",
                parameters = target(),
                acting = true,
            ) { args -> uncheck(args) },
            SessionTool(
                name = "upload",
                description = "Give a file field a small file the engine makes: png, pdf or csv.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("role", "The file field's role (often button).")
                        .addStringProperty("name", "Its exact name or label.")
                        .addEnumProperty("kind", listOf("png", "pdf", "csv"))
                        .required("name", "kind")
                        .build(),
                acting = true,
            ) { args -> upload(args) },
            SessionTool(
                name = "scroll",
                description = "Scroll the page, or a named container, to its end, a few times: lists that load more grow.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("role", "A container's role, to scroll it instead of the page.")
                        .addStringProperty("name", "Its exact name.")
                        .build(),
                acting = true,
            ) { args -> scroll(args) },
            SessionTool(
                name = "hover",
                description = "Hover an element: tooltips, hover menus.",
                parameters = target(),
                acting = true,
            ) { args -> hover(args) },
            SessionTool(
                name = "viewport",
                description = "Resize the window: 390×844 is a phone, 1280×800 the usual.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addIntegerProperty("width", "Width in pixels.")
                        .addIntegerProperty("height", "Height in pixels.")
                        .required("width", "height")
                        .build(),
                acting = true,
            ) { args -> viewport(args) },
            SessionTool(
                name = "begin_use_case",
                description =
                    "Start walking one use case: what a person does here, in their words " +
                        "(\"Create a client\"). The steps from now on are its own until note_use_case.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("title", "The use case, as a person would say it.")
                        .addStringProperty("persona", "Whose use case, when you act as a persona.")
                        .required("title")
                        .build(),
            ) { args -> beginUseCase(args) },
            SessionTool(
                name = "note_use_case",
                description =
                    "End the use case being walked: what you observed (where it went, what it " +
                        "showed, its requests), and how far it got.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("observed", "What happened, as seen.")
                        .addEnumProperty("state", listOf("walked", "reached-to-commit", "blocked"))
                        .addStringProperty("why", "For reached-to-commit or blocked: why it stopped.")
                        .required("observed", "state")
                        .build(),
            ) { args -> noteUseCase(args) },
            SessionTool(
                name = "note_bug",
                description =
                    "Note a bug: something the app does that a person would not expect. Say what " +
                        "you did and what you saw.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("what", "What you did, what you expected, what you saw.")
                        .required("what")
                        .build(),
            ) { args -> noteBug(args) },
            SessionTool(
                name = "note_screen",
                description = "Say what the screen you are on is for, in a sentence.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("purpose", "What a person comes here to do.")
                        .required("purpose")
                        .build(),
            ) { args -> noteScreen(args) },
            SessionTool(
                name = "ask_engineer",
                description =
                    "Ask the engineer, who reads the app's code: where a feature lives, " +
                        "what a screen is for, what condition shows a hidden part, what a " +
                        "rule is, whether what you saw is a bug.",
                parameters =
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("question", "One question, with where you are and what you saw.")
                        .required("question")
                        .build(),
            ) { args -> askEngineer(args) },
        )
    }

    /**
     * Re-reads the page and answers the look tool. A region narrows the reply to one part of the
     * tree; part is the page of that region's rows, counted from 1, and the tool passes 1 when
     * none is given.
     */
    internal suspend fun look(
        region: String?,
        part: Int,
    ): String {
        // One snapshot feeds the tree, the nodes and the address below, so all three describe the
        // same moment of the page.
        val now = page.snapshot()
        tree = now.outline
        // Parsed only after the tree is replaced, so the nodes always come from the outline just
        // read and never from the previous one.
        nodes = AriaOutline.parse(tree)
        // An address without a path of the app keeps the last known path.
        url = pathOf(now.url) ?: url
        // Read after the snapshot; both the requests and the blocked ones go into the reply.
        val traffic = page.traffic()
        // The requests are passed on here before the reply is built from the same list.
        seen(traffic.requests)
        // The first argument opens the reply with the current path, which may be the previous path
        // when the snapshot's address had none.
        return said(
            "Looked at $url",
            now.title,
            region,
            part,
            traffic.requests,
            traffic.blocked,
        )
    }

    /**
     * Schema builders and text shared by the tool definitions.
     */
    companion object {
        /**
         * Shared description of the optional intent argument of press and verify.
         */
        private const val IntentHint =
            "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step."

        /**
         * Schema with one required string property, "path", taking the given description.
         */
        private fun path(description: String) =
            JsonObjectSchema
                .builder()
                .addStringProperty("path", description)
                .required("path")
                .build()

        /**
         * Schema for tools aimed at one element: role and name, both required. Used by click,
         * commit, check, uncheck and hover.
         */
        private fun target() =
            JsonObjectSchema
                .builder()
                .addStringProperty("role", "The element's role, from the tree.")
                .addStringProperty("name", "Its exact name.")
                .required("role", "name")
                .build()

        /**
         * Schema for tools that put a value into an element: role, name and the named value, all
         * three required. field("text", ...) asks for role, name and text, as type does; select
         * passes "option" instead.
         */
        private fun field(
            valueName: String,
            valueDescription: String,
        ) = JsonObjectSchema
            .builder()
            .addStringProperty("role", "The element's role, from the tree.")
            .addStringProperty("name", "Its exact name.")
            .addStringProperty(valueName, valueDescription)
            .required("role", "name", valueName)
            .build()
    }
}
