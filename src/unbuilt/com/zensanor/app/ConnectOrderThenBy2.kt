/*
 * Chains a base endpoint comparator with a priority lookup keyed by label, used only when the base
 * returns zero.
 */
package com.zensanor.app

// Ties from the base comparator are broken by the label's priority; unknown labels go last.
private class ConnectOrderThenBy2(private val thenBy: Comparator<VpnCore.Endpoint>, private val priority: HashMap<String, Int>) : Comparator<VpnCore.Endpoint> {
    override fun compare(a: VpnCore.Endpoint, b: VpnCore.Endpoint): Int {
        val r = thenBy.compare(a, b); if (r != 0) return r
        // Absent labels become Int.MAX_VALUE, so a listed label always precedes an unlisted one;
        // e.g. 5 vs missing returns negative.
        val pa = priority[a.label] ?: Int.MAX_VALUE
        val pb = priority[b.label] ?: Int.MAX_VALUE
        return compareValues(pa, pb)
    }
}
