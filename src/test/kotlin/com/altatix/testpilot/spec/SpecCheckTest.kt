/*
 * Hands SpecCheck.problems two Playwright specs as plain text, one breaking several rules and one
 * keeping them all, and checks each problem's rule name and the 1-based line it reports.
 */
package com.altatix.testpilot.spec

import kotlin.test.Test
import kotlin.test.assertEquals

class SpecCheckTest {

    @Test
    fun `a spec that breaks the rules gets a problem for each, a good one none`() {
        val bad = """
            import { test, expect } from '@playwright/test';

            test('adds a client', async ({ page }) => {
              await page.goto('http://localhost:3000/clients');
              await page.locator('#new-client').click();
              await page.waitForTimeout(1000);
              await expect(page.getByText('Ada')).toBeVisible();
            });
        """.trimIndent()
        // Problems are reduced to rule and line pairs, so their order and messages do not matter.
        val found = SpecCheck.problems(bad).map { it.rule to it.line }.toSet()
        assertEquals(true, found.containsAll(setOf("absolute-url" to 4, "locators" to 5, "no-sleep" to 6, "steps" to 3)), "$found")

        val good = """
            import { test, expect } from '@playwright/test';

            test('adds a client', async ({ page }) => {
              test.setTimeout(60_000);
              await test.step('Open Clients', async () => {
                await page.goto('/clients');
              });
              await test.step('Add a client', async () => {
                await page.getByRole('button', { name: 'New client' }).click();
                await page.getByLabel('Name').fill('Ada');
              });
              await test.step('See the client', async () => {
                await expect(page.getByRole('row', { name: 'Ada' })).toBeVisible();
              });
            });
        """.trimIndent()
        // A relative goto, role and label locators, a test.step for each step and no sleeps must
        // give no problem at all.
        assertEquals(emptyList(), SpecCheck.problems(good))
    }
}
