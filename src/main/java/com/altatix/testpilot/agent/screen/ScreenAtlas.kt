package com.altatix.testpilot.agent.screen

import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.facts.OutlineNode
import com.altatix.testpilot.facts.ScreenAlignment
import com.altatix.testpilot.facts.ScreenOutline
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The shared, thread-safe atlas of screens a web sweep has admitted: capped admission under a
 * single [lock], plus the page-to-page [link]s found across the sweep, per-screen [outlined]
 * intent outlines with the node set each screen [saw], and a [picture] counter.
 */
class ScreenAtlas(
    private val maxScreens: Int,
    /** Seeded visited keys → the page path each was reached at. */
    seen: Map<String, String> = emptyMap(),
    /** Restored admitted screens keyed like [reserve]'s keys. */
    restored: Map<String, KeptScreen> = emptyMap()
) {
    private val lock = Mutex()
    /**
     * Not thread-safe on its own; after construction it is only touched under lock.
     */
    private val kept: LinkedHashMap<String, KeptScreen> = LinkedHashMap<String, KeptScreen>().also { map ->
        seen.forEach { (key, path) ->
            map[key] = KeptScreen(path, depth = 0, listOf(WebStep("navigate", value = ScreenKeys.page(path))))
        }
        // Restored screens go in after the seeded ones, so a restored entry replaces a seeded one
        // with the same key but keeps its earlier position in the order.
        map.putAll(restored)
    }
    /**
     * Mirrors kept.size so size and full can be read without the lock. Seeded plus restored
     * entries may already reach maxScreens, in which case reserve always refuses.
     */
    private val count = AtomicInteger(kept.size)
    private val links: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Counts the pictures handed out across the sweep.
    private val pictures = AtomicInteger()

    // The intent outline per screen template, read once ([outline]), and the set of nodes the
    // screens of that template showed ([saw]); both are read by [unseen].
    private val outlined = ConcurrentHashMap<String, ScreenOutline>()
    /**
     * Each value is a concurrent set, so saw can add to it without taking lock.
     */
    private val matched = ConcurrentHashMap<String, MutableSet<OutlineNode>>()

    val size: Int get() = count.get()
    /**
     * Only a hint read outside the lock; reserve makes the real decision and can still refuse when
     * this is false.
     */
    val full: Boolean get() = count.get() >= maxScreens

    /** The screen already admitted under [key], or null if it is not yet in the atlas. */
    suspend fun known(key: String): KeptScreen? = lock.withLock { kept[key] }

    /** Admit [key] if it is within the cap and not already present; returns true when admitted. */
    suspend fun reserve(key: String, screen: KeptScreen): Boolean = lock.withLock {
        // An existing key is never replaced, even below the cap.
        if (key !in kept && kept.size < maxScreens) {
            kept[key] = screen
            // Updated while holding the lock, so count never runs ahead of the map.
            count.set(kept.size)
            true
        } else {
            false
        }
    }

    /** Record a directed page-to-page [from]→[to] link; true only the first time it is seen. */
    fun link(from: String, to: String): Boolean = links.add("$from→$to")

    /** The next picture index, counting up from zero. */
    fun picture(): Int = pictures.getAndIncrement()

    /** The intent outline for [template], read once via [read]; the first stored outline wins. */
    suspend fun outline(template: String, read: suspend () -> ScreenOutline): ScreenOutline =
        outlined[template] ?: read().let { outlined.putIfAbsent(template, it) ?: it }

    /** Record that a screen showed [nodes]; returns this template's accumulating node set. */
    fun saw(template: String, nodes: Collection<OutlineNode>): Set<OutlineNode> =
        matched.computeIfAbsent(template) { ConcurrentHashMap.newKeySet() }.apply { addAll(nodes) }

    /** Whether any outlined node named [name] opens something or leads somewhere. */
    fun opens(name: String): Boolean = outlined.values.any { outline ->
        outline.nodes.any { it.name == name && (it.opens != null || it.leadsTo != null) }
    }

    /** Findings for declared intent that no screen showed, ordered by template. */
    fun unseen(): List<ScanFinding> =
        outlined.entries.sortedBy { it.key }.flatMap { (template, outline) ->
            val seen = matched[template].orEmpty()
            ScreenAlignment.of(emptyList(), emptyList(), outline).missing
                // Only nodes no screen showed that are conditional or carry one of [REPORTED_ROLES].
                .filter { node -> node !in seen && (node.condition != null || node.role in REPORTED_ROLES) }
                .map { node ->
                    val name = node.name
                    // For example, a "tab" named "Billing" with condition "admin" reads: The code
                    // renders tab "Billing" when admin; no screen showed it.
                    ScanFinding(
                        template, "The code renders ${node.role}${name?.let { " \"$it\"" }.orEmpty()}" +
                            "${node.condition?.let { " when $it" }.orEmpty()}; no screen showed it.",
                        node.file, node.line, "unseen"
                    )
                }
        }

    private companion object {
        val REPORTED_ROLES = setOf("dialog", "tab", "tabpanel", "menu")
    }
}
