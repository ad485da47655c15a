/*
 * Keeps released objects in a fixed-size array used as a stack, so acquire hands back the most
 * recently released instance first. release throws if the same instance is already held and
 * returns false when the pool is full; acquire returns null when the pool is empty.
 */
package pool

/**
 * Fixed-size pool that keeps released instances for later reuse
 */
open class ObjectPool(maxSize: Int) : Pool {

    private var size: Int = 0
    private val elements: Array<Any?>

    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        elements = Array<Any?>(maxSize) { null }
    }

    /**
     * Scans only the first size slots, comparing by identity, so an equal but distinct object can
     * still be released.
     */
    private operator fun contains(instance: Any): Boolean {
        for (i in 0 until size) {
            if (elements[i] === instance) {
                return true
            }
        }
        return false
    }

    override fun release(instance: Any): Boolean {
        if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (size < elements.size) {
            elements[size] = instance
            size++
            return true
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> acquire(): T? {
        if (size > 0) {
            size--
            val instance = elements[size]
            // Clears the slot so the pool keeps no reference to an instance it has handed out.
            elements[size] = null
            return instance as? T
        }
        return null
    }

}
