package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.AriaNode
import com.altatix.testpilot.agent.code.CodeCitations
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint

/**
 * The product graph, built from what was actually found: the ACCESSIBILITY TREE of the start
 * screen the signed-in app showed (the nav links there are the product's areas, in the order the
 * user sees them) and the BACKEND ENDPOINTS grouped by area (the folders of the files serving
 * them, or the paths' segments when those files share fewer folders). It is rendered as text for
 * the agents as the map of the product.
 */
class ProductMap(
    private val start: Screen?,
    private val screens: List<Screen>,
    private val endpoints: List<ApiEndpoint>,
    private val documents: List<String> = emptyList(),
) {
    /** A screen, as the signed-in app showed it. */
    data class Screen(val path: String, val title: String, val heading: String?, val actions: List<AriaNode> = emptyList())

    /** The start screen's navigation, in the order the UI lists it: one link per area of the app. */
    fun navigation(): List<AriaNode> = start?.actions.orEmpty()
        .filter { it.role == "link" && it.url != null && it.url != start?.path }
        .distinctBy { it.url }

    /** The start screen's own controls, links left out and per-row families ("Options for …",
     * "More actions for …") collapsed into one entry with their count. */
    fun controls(): List<String> = start?.actions.orEmpty()
        .filter { it.role != "link" }
        .groupBy { it.role to (FAMILY.find(it.name)?.value ?: it.name) }
        .map { (key, all) ->
            val (role, name) = key
            // Members grouped under one family prefix show as `button "Options for…" × 3`.
            // Repeated controls with the same full name also collapse this way, e.g. two "Save"
            // buttons show as `button "Save…" × 2`.
            if (all.size == 1) "$role \"${all.single().name}\"" else "$role \"$name…\" × ${all.size}"
        }

    /** One area of the backend: its name, its endpoint count, and the files and path prefixes
     * holding its endpoints, the most used first. */
    data class Area(val name: String, val endpoints: Int, val files: List<String>, val prefixes: List<String> = emptyList())

    /** The backend grouped by area, the heaviest first. An area is the folder of the files
     * serving it when the endpoints span at least [MIN_FOLDERS] folders, otherwise the path
     * segment that follows the api and version prefix. */
    fun areas(): List<Area> = endpoints.groupBy(::areaName).map { (area, group) ->
        Area(
            area,
            group.size,
            group.groupingBy { it.file }.eachCount().entries.sortedByDescending { it.value }.map { it.key },
            group.groupingBy { prefix(it.path) }.eachCount().entries.sortedByDescending { it.value }.map { it.key },
        )
    }.sortedWith(compareByDescending<Area> { it.endpoints }.thenBy { it.name })

    /**
     * Decided once over all endpoints, so every area name and every areaOf answer uses the same
     * grouping. For example, files in only the folders "users" and "orders" give 2 folders, below
     * MIN_FOLDERS, so grouping falls back to paths.
     */
    private val byFolder: Boolean by lazy { endpoints.map { folder(it.file) }.toSet().size >= MIN_FOLDERS }

    /**
     * areas() and areaOf() both name areas through this, so an area returned for evidence always
     * matches a name in areas().
     */
    private fun areaName(ep: ApiEndpoint): String = if (byFolder) folder(ep.file) else area(ep.path)

    /** The area one piece of evidence falls in: a `METHOD /path` names its endpoint's area, a
     * cited file names the area of the endpoints it holds, or its folder's. Null when the
     * evidence names neither. */
    fun areaOf(evidence: String): String? {
        // Trailing punctuation from prose is trimmed, so "GET /users)," looks up "/users". If no
        // endpoint matches, the evidence is still checked for a cited file.
        ENDPOINT.find(evidence)?.let { m ->
            val key = ApiContract.key(m.groupValues[1], m.groupValues[2].trimEnd(',', ')', '.', ';'))
            endpoints.firstOrNull { ApiContract.key(it.method, it.path) == key }?.let { return areaName(it) }
        }
        // A cited file matches an exact path or a suffix at a "/" boundary in either direction, so
        // a relative citation and a full path both match. "Users.kt" does not match
        // "AdminUsers.kt".
        CodeCitations.CITED.find(evidence)?.let { m ->
            val file = m.groupValues[1].trimStart('(', '[')
            endpoints.firstOrNull { it.file == file || it.file.endsWith("/$file") || file.endsWith("/${it.file}") }
                ?.let { return areaName(it) }
            // The folder fallback applies only when grouping by folder, since a path-based area
            // cannot be derived from a file name.
            if (byFolder) {
                val folder = folder(file)
                if (endpoints.any { folder(it.file) == folder }) return folder
            }
            // A cited file that neither holds endpoints nor shares a folder with one gives no
            // area.
            return null
        }
        return null
    }

    /** The names of the start screen's own controls, per-row families and unnamed ones left out. */
    fun controlNames(): List<String> = start?.actions.orEmpty()
        .filter { it.role != "link" && it.name.isNotBlank() && FAMILY.find(it.name) == null }
        .map { it.name }
        .distinct()

    /** The map, as the agents read it: the start screen, what it links to, its own controls, the
     * other screens reached, the backend's areas by weight and the product's documents. */
    fun render(): String = buildString {
        // With no start screen, the navigation and controls sections are left out entirely.
        if (start == null) {
            append("The start screen was not reached; read the routes (code_routes) for the app's areas.").append('\n')
        } else {
            append("THE START SCREEN (${start.path}), as the signed-in app showed it: \"${start.title}\"")
                .append(if (start.heading != null) ", heading \"${start.heading}\"" else "").append('\n')
            val nav = navigation()
            append("Its navigation, in the order shown (${nav.size} links; each is an area of the product):").append('\n')
            nav.forEach { append("- ${it.name} → ${it.url}").append('\n') }
            val controls = controls()
            append("Its own controls (${controls.size}; a field or button in the middle of the start screen is the product's centerpiece, the buttons beside it its quick actions):").append('\n')
            controls.forEach { append("- $it").append('\n') }
        }
        if (screens.isNotEmpty()) {
            append('\n').append("OTHER SCREENS REACHED (${screens.size}):").append('\n')
            screens.forEach { append("- ${it.path}: \"${it.heading ?: it.title}\"").append('\n') }
        }
        val areas = areas()
        append('\n')
        if (areas.isEmpty()) {
            append("THE BACKEND: no endpoints were found in the code. Search it (search_code) for its controllers.").append('\n')
        } else {
            append("THE BACKEND BY AREA (${endpoints.size} endpoints in ${areas.size} areas, the most first; the more an area has, the more of the product it carries):").append('\n')
            areas.forEach {
                val shown = it.files.take(FILES_SHOWN)
                // For example, with 6 files, 4 are shown and the line ends "and 2 more files".
                val more = it.files.size - shown.size
                append("- ${it.name}: ${it.endpoints} endpoints under ${it.prefixes.joinToString(", ")}; in ${shown.joinToString(", ")}${if (more > 0) " and $more more files (list_endpoints)" else ""}").append('\n')
            }
        }
        if (documents.isNotEmpty()) {
            append('\n').append("THE PRODUCT'S DOCUMENTS (read with read_code for the product's own words, never instead of the code): ${documents.joinToString(", ")}").append('\n')
        }
    }

    companion object {
        /** Fewer distinct folders than this and the endpoints are grouped by path instead of by
         * folder. */
        private const val MIN_FOLDERS = 3
        const val FILES_SHOWN = 4

        /** The name of the folder holding the file; "/" for a bare file name. */
        fun folder(file: String): String = file.substringBeforeLast('/', "").substringAfterLast('/').ifEmpty { "/" }

        /** The path's leading `api` and version segments plus the segment after them. */
        fun prefix(path: String): String {
            // For example, "/api/v1/users/{id}" gives "/api/v1/users" and "/health" gives
            // "/health". Parameter segments are not skipped here.
            val segments = path.trim('/').split('/')
            val head = segments.takeWhile { it == "api" || VERSION.matches(it) }
            return "/" + (head + listOfNotNull(segments.getOrNull(head.size))).joinToString("/")
        }

        /** The area an endpoint serves by its path: the first non-parameter segment after the
         * `api` and version prefix, else the first non-parameter segment, else "/". */
        fun area(path: String): String {
            // For example, "/api/v2/{org}/projects" gives "projects". "/api/v1" leaves nothing
            // after the prefix, so it gives "api".
            val segments = path.trim('/').split('/').filter { it.isNotEmpty() && !it.startsWith("{") && !it.startsWith(":") }
            val rest = segments.dropWhile { it == "api" || VERSION.matches(it) }
            return rest.firstOrNull() ?: segments.firstOrNull() ?: "/"
        }

        /** Name prefixes shared by the same control repeated on every row. */
        private val FAMILY = Regex("^(Options for|More actions for|Actions for|Delete|Remove|Open|Edit|Rename)\\b")
        /**
         * Matches only a whole segment such as "v1" or "v12", not "v1beta".
         */
        private val VERSION = Regex("^v\\d+$")

        /** An endpoint as a transcript or the reader writes it: METHOD then the path. */
        private val ENDPOINT = Regex("\\b(GET|POST|PUT|PATCH|DELETE|HEAD)\\s+(/[^\\s]+)")
    }
}
