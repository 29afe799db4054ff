// Replacement for the maker's com.altatix.automator.scan.ScanPaths: written from this project's callers.
package com.altatix.automator.scan

import java.net.URI

/** Turns links into app paths the scan may follow. */
object ScanPaths {
    private val FILES = Regex("""\.(pdf|zip|gz|tar|csv|xlsx?|docx?|pptx?|png|jpe?g|gif|svg|webp|mp4|mp3|txt|json|xml|exe|dmg)$""", RegexOption.IGNORE_CASE)
    private val SIGN_OUT = Regex("""log[-_ ]?out|sign[-_ ]?out|logoff""", RegexOption.IGNORE_CASE)

    /**
     * The app path (with its query) that [href], found on the page at [from], leads to; null when it
     * leaves [origin], is a file, a mailto:, tel: or javascript: link, or signs out (by address or [name]).
     */
    fun follow(origin: String, from: String, href: String, name: String? = null): String? {
        val link = href.trim()
        if (link.isEmpty()) return null
        val scheme = link.substringBefore(':', "").lowercase()
        if (scheme in setOf("mailto", "tel", "javascript", "data", "blob", "file")) return null
        val base = runCatching { URI(origin.trimEnd('/') + "/") }.getOrNull() ?: return null
        val page = runCatching { base.resolve(from.ifBlank { "/" }) }.getOrNull() ?: return null
        val target = runCatching { page.resolve(link.replace(" ", "%20")) }.getOrNull() ?: return null
        if (target.scheme?.lowercase() != base.scheme?.lowercase() || target.host?.lowercase() != base.host?.lowercase() ||
            port(target) != port(base)
        ) return null
        val path = target.rawPath.orEmpty().ifEmpty { "/" }
        if (FILES.containsMatchIn(path)) return null
        if (SIGN_OUT.containsMatchIn(path) || (name != null && SIGN_OUT.containsMatchIn(name))) return null
        return normal(path + (target.rawQuery?.let { "?$it" } ?: ""))
    }

    /** [path] without its fragment, an empty query or a trailing slash (but "/" stays). */
    fun normal(path: String): String {
        val bare = path.substringBefore('#').ifEmpty { "/" }
        val route = bare.substringBefore('?').let { if (it.length > 1) it.trimEnd('/') else it }.ifEmpty { "/" }
        val query = bare.substringAfter('?', "")
        return if (query.isEmpty()) route else "$route?$query"
    }

    private fun port(uri: URI): Int = if (uri.port != -1) uri.port else if (uri.scheme.equals("https", true)) 443 else 80
}
