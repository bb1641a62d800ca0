/*
 * Reduces raw tamper signals to one verdict. The tag check is a case-sensitive substring match, so
 * "dev,test-keys" counts.
 */
package com.alvonix.tenantphone.core

object TamperDetector {
    /** Any one signal counts: test-keys in the build tags, an su binary, a root manager app, a debugger. */
    fun isTampered(signals: TamperSignals): Boolean =
        signals.buildTags.contains("test-keys") ||
            signals.suBinaryPresent ||
            signals.rootManagementAppPresent ||
            signals.debuggerAttached
}
