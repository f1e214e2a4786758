/*
 * Checks that the FULL_VERSION of each of the three constants objects is "0.5.0-35", the version
 * and build joined by a hyphen.
 */
package voodoo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import voodoo.multimc.MultimcConstants
import voodoo.pack.tester.PackTesterConstants
import voodoo.voodoo.VoodooConstants

class ConstantsTest {
    @Test
    fun `every full version joins version and build`() {
        assertEquals("0.5.0-35", MultimcConstants.FULL_VERSION)
        assertEquals("0.5.0-35", PackTesterConstants.FULL_VERSION)
        assertEquals("0.5.0-35", VoodooConstants.FULL_VERSION)
    }
}
