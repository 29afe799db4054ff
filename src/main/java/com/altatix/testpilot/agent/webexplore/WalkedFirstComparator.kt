package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.UseCaseCoverage

/** Orders rows that were walked and have a verdict after all other rows. */
class WalkedFirstComparator : Comparator<UseCaseCoverage?> {
    /**
     * false sorts before true, so walked rows with a verdict come last, and a null row throws.
     */
    override fun compare(a: UseCaseCoverage?, b: UseCaseCoverage?) =
        compareValues(
            a!!.state == "walked" && a.verdict != null,
            b!!.state == "walked" && b.verdict != null,
        )
}
