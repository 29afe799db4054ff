package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact

/**
 * The read-only snapshot of one source file.
 *
 * [file] is the file's repo-relative path, e.g. `src/components/Checkout.tsx`.
 *
 * [hash] is a git-style blob id (`sha1("blob <len>\0" + source)`) — it only
 * changes when the file's content does. It's a change detector, not identity.
 *
 * [imports] is the file's own outgoing imports, resolved to repo-relative
 * paths. Empty when the file imports nothing resolvable.
 */
data class FileFacts(
    val file: String,
    val hash: String,
    val facts: List<TestFact>,
    val imports: List<String> = emptyList(),
)
