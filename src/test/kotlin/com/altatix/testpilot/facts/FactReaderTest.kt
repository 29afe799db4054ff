/*
 * Checks FactReader.read, which turns a source file's text into located facts plus the file's
 * import list. Each fact carries a kind, the file, a one-based line number, a summary and a
 * detail. The TSX test covers labels, fields, test ids and route guards; the Kotlin test covers
 * validation messages, require conditions and access annotations.
 */
package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FactReaderTest {

    /**
     * Checks containment only, so extra facts the reader finds never fail a test; the failure
     * message prints the missing fact above every fact that was found.
     */
    private fun assertHas(facts: List<TestFact>, vararg wanted: TestFact) =
        wanted.forEach { assertTrue(it in facts, "$it not in\n${facts.joinToString("\n")}") }

    @Test
    fun `reads labels, fields, test ids and guards from TSX`() {
        val tsx = """
            import { createFileRoute, redirect } from '@tanstack/react-router'

            export const Route = createFileRoute('/settings')({
              beforeLoad: ({ context }) => {
                if (!context.user) throw redirect({ to: '/login' })
              },
              component: Settings,
            })

            function Settings() {
              return (
                <form>
                  <label htmlFor="email">Email address</label>
                  <input id="email" type="email" required />
                  <button data-testid="save-settings">Save changes</button>
                </form>
              )
            }
        """.trimIndent()
        val f = "src/routes/settings.tsx"
        val read = FactReader.read(f, tsx)
        assertHas(
            read.facts,
            TestFact("text", f, 13, "Email address", "label"),
            TestFact("field", f, 14, "Email address", "email · required · try \"e2e.{run}@example.test\""),
            TestFact("testid", f, 15, "save-settings", "button \"Save changes\""),
            TestFact("guard", f, 4, "Redirects to /login before the page loads", "if (!context.user) throw redirect({ to: '/login' })"),
        )
        // Only the package name of the import is kept, not the imported names.
        assertEquals(listOf("@tanstack/react-router"), read.imports)
    }

    @Test
    fun `reads annotations and preconditions from Kotlin`() {
        val kotlin = """
            class SignUp(
                @field:NotBlank(message = "Name is required") val name: String,
            ) {
                @PreAuthorize("hasRole('ADMIN')")
                fun promote(age: Int) {
                    require(age >= 18) { "Must be an adult" }
                }

                @PermitAll
                fun terms() = "Terms"
            }
        """.trimIndent()
        val f = "src/main/kotlin/SignUp.kt"
        assertHas(
            FactReader.read(f, kotlin).facts,
            TestFact("rule", f, 2, "Name is required", "name: @NotBlank(message = \"Name is required\")"),
            TestFact("guard", f, 4, "Needs PreAuthorize hasRole('ADMIN')", "promote"),
            TestFact("rule", f, 6, "Must be an adult", "age >= 18"),
            TestFact("guard", f, 9, "Open to anyone (PermitAll)", "terms"),
        )
    }
}
