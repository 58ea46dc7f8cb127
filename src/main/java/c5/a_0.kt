package c5

/** A check under way; once dropped by b(), its callbacks never run. */
class a_0 {
    var dropped = false
        private set

    /**
     * Nothing ever sets dropped back to false, so a dropped check stays dropped.
     */
    fun b() {
        dropped = true
    }
}
