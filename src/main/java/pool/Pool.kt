package pool

/**
 * A store of reusable instances: release hands one back, acquire takes one out or null when empty.
 */
interface Pool {
    fun release(instance: Any): Boolean

    /**
     * The caller chooses T, and nothing here checks that a pooled instance is a T.
     */
    fun <T> acquire(): T?
}
