package com.altatix.testpilot.apiexplore

import com.altatix.testpilot.project.ProjectSource

import kotlin.comparisons.compareValues

/** Orders entries inside the path before the ones outside it. */
internal class PathInsideComparator(
    private val path: String,
) : Comparator<String> {
    /**
     * Only inside versus outside matters, so entries on the same side compare equal and a stable
     * sort keeps their order.
     */
    override fun compare(a: String, b: String): Int = compareValues(
        if (ProjectSource.inside(path, a)) 0 else 1,
        if (ProjectSource.inside(path, b)) 0 else 1,
    )
}
