package c5

/** Keeps the pending checks; b() drops them all and leaves this ready for new ones. */
class a_2 {
    private val checks = mutableListOf<a_0>()

    fun a(check: a_0) {
        checks.add(check)
    }

    fun b() {
        checks.forEach { it.b() }
        // Clearing after dropping lets this same holder collect new checks after b().
        checks.clear()
    }
}
