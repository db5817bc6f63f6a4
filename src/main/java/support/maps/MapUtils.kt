/*
 * Builds read-only maps from pairs and copies maps, returning the shared empty map or a one-entry
 * singleton map for zero or one entries, and otherwise an insertion-ordered LinkedHashMap.
 */
package support.maps

public fun <K, V> emptyMap(): Map<K, V> = kotlin.collections.emptyMap()

// Replaces maps of size 0 or 1 with the shared empty map or a singleton map
public fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> {
    return when (size) {
        0 -> emptyMap()
        1 -> this.iterator().asSequence().single().let { java.util.Collections.singletonMap(it.key, it.value) }
        else -> this
    }
}

public fun <K, V> MutableMap<in K, in V>.putAllPairs(pairs: Iterable<Pair<K, V>>): Unit {
    for ((k, v) in pairs) {
        this.put(k, v)
    }
}

/**
 * The suppression allows the call to the standard library's internal mapCapacity. Later pairs
 * overwrite earlier ones with the same key: a non-collection iterable of (a,1),(a,2) yields a
 * singleton {a=2}, while a two-element list yields a LinkedHashMap holding only a=2.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
public fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> {
    when (this) {
        is Collection<Pair<K, V>> -> return when (this.size) {
            0 -> emptyMap()
            1 -> mapOf(if (this is List<Pair<K, V>>) this[0] else iterator().next())
            else -> toMap(LinkedHashMap<K, V>(mapCapacity(this.size)))
        }
        else -> return toMap(LinkedHashMap<K, V>()).optimizeReadOnlyMap()
    }
}

public fun <K, V, M: MutableMap<in K, in V>> Iterable<Pair<K, V>>.toMap(destination: M): M {
    destination.putAllPairs(this)
    return destination
}

public fun <K, V> Map<out K, V>.copyToMapOrEmpty(): Map<K, V> {
    return when (size) {
        0 -> emptyMap()
        1 -> return this.iterator().asSequence().single().let { java.util.Collections.singletonMap(it.key, it.value) }
        else -> toMutableMapCopy()
    }
}

/**
 * The copy is a new LinkedHashMap, so later changes to either map do not affect the other.
 */
public fun <K, V> Map<out K, V>.toMutableMapCopy(): MutableMap<K, V> = LinkedHashMap(this)
