package com.altatix.testpilot.agent.explorer

import com.altatix.automator.scan.ScanPaths
import com.altatix.automator.web.PageElement
import com.altatix.testpilot.agent.screen.ScreenKeys

/**
 * Decides, before any click runs, whether it could make the app save, send or change
 * something. Paying, sending, signing out and the like are never allowed; saving or
 * changing data goes through [commit], and only with the scan's own data.
 */
object SafeClick {
    val CLICKABLE =
        setOf("link", "tab", "menuitem", "menuitemradio", "menuitemcheckbox", "option", "combobox", "treeitem", "row", "button")

    /** Never clicked on any app: money, messages, publishing, accounts dying. */
    val NEVER =
        Regex(
            "(?i)\\b(pay|payment|purchase|buy|checkout|check ?out|place order|charge|refund|send|resend|approve|publish|" +
                "unpublish|invite|sign ?out|log ?out|logout|signout|transfer|withdraw|deploy|share|notify|e-?mail|" +
                "subscribe|unsubscribe|upgrade|downgrade|close account|delete account|terminate|void)\\b",
        )

    /** Changes or removes an existing record: committed only when the record shows the
     *  scan's own token. */
    val DESTRUCTIVE =
        Regex(
            "(?i)\\b(delete|remove|archive|trash|destroy|erase|purge|edit|update|rename|move|cancel|revoke|deactivate|" +
                "disable|reset|mark|clear|discard|restore|unassign|disconnect)\\b",
        )

    /** Names of buttons that commit the open form or dialog to the app. */
    val COMMITTING =
        Regex(
            "(?i)\\b(save|submit|create|add|confirm|reject|accept|decline|apply|assign|connect|import|upload|sync|run|execute|" +
                "merge|duplicate|generate|regenerate|rotate|register|sign ?up|book|reserve|claim|redeem|complete|finish|" +
                "post|commit|done|ok|yes|continue|next)\\b",
        )

    /** The word reading on a button where the page declared nothing: more actions,
     *  options, navigation that reveals. */
    private val OPENER =
        Regex(
            "(?i)^\\s*(more|more actions|more options|actions|options|menu|open menu|filters?|sort|view|details|open|show|expand|" +
                "toggle|columns|preview|see (all|more)|…|⋯|⋮|\\.\\.\\.)\\b|\\b(menu|options|details|filters?)\\s*$",
        )

    /** Why this click would alter the app, or null when it cannot. */
    fun click(
        role: String,
        name: String,
        element: PageElement,
        origin: String,
        here: String,
        codeOpens: Boolean = false,
    ): String? {
        if (role !in CLICKABLE) {
            return "Only links, tabs, menu items, options, comboboxes, rows and buttons that open something are clicked; a $role holds a value: use type, select or check."
        }
        // NEVER is checked before disabled, so a disabled "Pay" button is still reported as never
        // clicked.
        if (NEVER.containsMatchIn(name)) {
            return "\"" + name + "\" reads as something never done while exploring (paying, sending, publishing, inviting, signing out)."
        }
        if (element.disabled) return "\"" + name + "\" is disabled."
        // A form submit counts whatever the role, but commit wording counts only on buttons, so a
        // link reading "Add" can still pass this check. Matches are whole words only: "Edit
        // profile" matches DESTRUCTIVE, "Editor" does not.
        if (DESTRUCTIVE.containsMatchIn(name) || element.submits || (role == "button" && COMMITTING.containsMatchIn(name))) {
            return "\"" + name + "\" would save, send a form or change data: use commit, which checks the data is the scan's own."
        }
        // A real link is clicked only if the scan's paths would follow it; one that leaves
        // the app, opens a file or signs out is refused.
        val href = element.href
        if (href != null) {
            // Fragment and javascript: hrefs do not navigate, so they skip the path check and go
            // on to the button checks.
            val target = if (href.startsWith("#") || href.startsWith("javascript:", ignoreCase = true)) null else href
            if (target != null && ScanPaths.follow(origin, ScreenKeys.page(here), target, name) == null) {
                return "\"" + name + "\" leads off the app, to a file, or signs out."
            }
        }
        // A plain button is clicked only when the page, the code or its wording says it
        // opens something.
        if (role == "button" && element.role in setOf<String?>(null, "button") && element.tag != "summary") {
            if (!codeOpens && !opens(element) && !OPENER.containsMatchIn(name)) {
                return "\"" + name + "\" is a button that neither the page (aria-haspopup, aria-expanded, aria-controls) nor the code says opens something, so it may act. If it saves or changes data, use commit."
            }
        }
        return null
    }

    /** Whether the page declared that this button opens something. */
    private fun opens(element: PageElement): Boolean = element.hasPopup != null || element.expanded != null || element.controls != null

    /** Why committing this open form or dialog would change the app, or null.
     *  [typedOwn] is whether the {run} token was typed on this screen. */
    fun commit(
        name: String,
        element: PageElement,
        token: String,
        typedOwn: Boolean,
        mayCreate: Boolean,
    ): String? {
        if (NEVER.containsMatchIn(name)) {
            return "\"" + name + "\" reads as something never done while exploring (paying, sending, publishing, inviting, signing out), even with the scan's own data."
        }
        if (element.disabled) return "\"" + name + "\" is disabled."
        // Read-only scans stop here, after the NEVER and disabled checks, so those reasons are
        // still reported first.
        if (!mayCreate) {
            return "This scan is read-only: walk the use case up to \"" + name + "\", then note it as reached to commit."
        }
        // The token may sit in the button name or in the text of its row, card or dialog; a row
        // reading "Task tp-1" with token "tp-1" is the scan's own.
        val own = name.contains(token) || element.around?.contains(token) == true
        // Typing the token on this screen does not make an existing record the scan's own, so
        // changes and removals need the token shown, whatever typedOwn says.
        if (DESTRUCTIVE.containsMatchIn(name)) {
            if (!own) {
                return "\"" + name + "\" changes or removes a record, and the row, card or dialog it is in does not show the scan's token " +
                    token + ": only the scan's own records are changed."
            }
            return null
        }
        // Creating something new needs a value with the token typed on this screen or already
        // shown by the button or around it.
        if (!typedOwn && !own) {
            return "Nothing of the scan's own was typed on this screen: type a value with {run} in it (it becomes " + token + ") before \"" + name + "\", so what is made is the scan's."
        }
        return null
    }
}
