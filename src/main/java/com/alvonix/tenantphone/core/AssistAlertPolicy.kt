package com.alvonix.tenantphone.core

/**
 * Decides, poll by poll, whether the count of rows needing attention should
 * raise an alert, clear one, or do nothing.
 *
 * Rules:
 *  - null (no read) -> Nothing.
 *  - 0 -> Clear if the previous poll saw rows, otherwise Nothing.
 *  - a count not above the previous one -> Nothing.
 *  - otherwise (first read, or a rise) -> Alert with the count.
 */
class AssistAlertPolicy {
    private var last: Int? = null

    fun onPoll(count: Int?): Decision {
        val previous = last
        // A null is stored too, so a count after a null read alerts as a first read.
        last = count
        if (count == null) return Decision.Nothing
        if (count == 0) {
            // For example, 3 then 0 gives Clear, but 0 then 0 gives Nothing.
            return if (previous != null && previous > 0) Decision.Clear else Decision.Nothing
        }
        // For example, 3 then 2 gives Nothing, while 3 then 5 gives Alert(5).
        if (previous != null && count <= previous) return Decision.Nothing
        return Decision.Alert(count)
    }

    sealed class Decision {
        data class Alert(val count: Int) : Decision()
        object Clear : Decision()
        object Nothing : Decision()
    }
}
