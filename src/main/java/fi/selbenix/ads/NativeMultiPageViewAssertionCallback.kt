/*
 * Forwards each assertion failure reported through Assertions to
 * LibraryApplication.handleAssertionFailure, adding no handling of its own.
 */
package fi.selbenix.ads

import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.LibraryApplication

class NativeMultiPageViewAssertionCallback : Assertions.AssertionCallback {

    override fun onAssertionFailure(e: AssertionError) {
        LibraryApplication.handleAssertionFailure(e)
    }
}
