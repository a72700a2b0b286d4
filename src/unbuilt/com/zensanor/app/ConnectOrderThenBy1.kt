/*
 * Two-level endpoint ordering that wraps a base comparator and settles only its ties through a
 * label-to-priority map.
 */
package com.zensanor.app

// Ties from the base comparator are broken by the label's priority; unknown labels go last.
private class ConnectOrderThenBy1(private val thenBy: Comparator<VpnCore.Endpoint>, private val priority: HashMap<String, Int>) : Comparator<VpnCore.Endpoint> {
    override fun compare(a: VpnCore.Endpoint, b: VpnCore.Endpoint): Int {
        val r = thenBy.compare(a, b); if (r != 0) return r
        // A missing label maps to Int.MAX_VALUE, so two unlisted labels tie; e.g. priorities 0 and
        // 3 put a before b.
        val pa = priority[a.label] ?: Int.MAX_VALUE
        val pb = priority[b.label] ?: Int.MAX_VALUE
        return compareValues(pa, pb)
    }
}
