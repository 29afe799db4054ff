package com.altatix.testpilot.facts

/**
 * Resolution of a file's imports to repo-relative paths.
 */
object Imports {
    // TypeScript/JS suffixes tried, in order, to turn a specifier into a file.
    // Only candidates whose last path segment carries an extension are checked.
    private val EXTENSIONS = listOf("", ".tsx", ".ts", ".jsx", ".js", "/index.tsx", "/index.ts", "/index.jsx", "/index.js")

    /**
     * Resolve a written import specifier to its single source file, canonically.
     *
     * Relative imports (`./`, `../`) are resolved against the importing file's
     * folder; alias imports (`@/`, `~/`) against its `src/` root. Package (bare)
     * specifiers are not resolved.
     *
     * [from] is the repo-relative path of the importing file; [written] is the
     * import specifier as written. [exists] reports whether a repo-relative
     * candidate is a real file. Returns the first existing candidate, or null
     * if unresolvable.
     */
    suspend fun resolve(
        from: String,
        written: String,
        exists: suspend (String) -> Boolean,
    ): String? {
        val base =
            when {
                // A file at the repo root has folder "", so "./a" from "B.tsx" resolves to "a".
                written.startsWith("./") || written.startsWith("../") ->
                    join(from.substringBeforeLast('/', ""), written)
                written.startsWith("@/") || written.startsWith("~/") -> {
                    // The "src/" root "@/" is written relative to, inferred from the file's own path.
                    val src = from.lastIndexOf("src/").takeIf { it >= 0 }?.let { from.substring(0, it + 4) } ?: "src/"
                    // drop(2) removes the alias prefix, so "@/ui/Button" from "app/src/x/Y.tsx"
                    // becomes "app/src/ui/Button".
                    join(src.trimEnd('/'), written.drop(2))
                }
                else -> return null
            } ?: return null

        // Order decides ties: the specifier as written comes first, then .tsx before .ts. As
        // written, it is tried only if its last segment has a dot.
        return EXTENSIONS
            .map { base + it }
            .filter { it.substringAfterLast('/').contains('.') }
            .firstOrNull { exists(it) }
    }

    // Normalize `folder` + `/rel` into a clean repo-relative path, collapsing
    // `.`/`..` and rejecting escapes above the repo root. Returns null on escape.
    private fun join(
        folder: String,
        rel: String,
    ): String? {
        val parts = folder.split('/').filter(String::isNotEmpty).toMutableList()
        // Empty and "." segments are skipped, so doubled or trailing slashes don't change the
        // result.
        for (seg in rel.split('/')) {
            when (seg) {
                "", "." -> {}
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
                else -> parts.add(seg)
            }
        }
        return parts.joinToString("/")
    }
}
