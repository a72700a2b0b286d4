/*
 * Settles base-comparator ties by each endpoint's position in the activity's current endpoints
 * list, looked up by label on every comparison.
 */
package com.zensanor.app

// Ties from the base comparator keep the order of the activity's endpoint list
// (matched by label; labels not in the list sort first with index -1).
private class UsDirectPhaseThenBy(private val thenBy: Comparator<VpnCore.Endpoint>, private val activity: VpnActivity) : Comparator<VpnCore.Endpoint> {
    override fun compare(a: VpnCore.Endpoint, b: VpnCore.Endpoint): Int {
        val r = thenBy.compare(a, b); if (r != 0) return r
        val ia = a; val aa = activity
        // The first label match wins when labels repeat; e.g. a at index 2 and b unlisted (-1)
        // returns positive, so b goes first.
        val pa = aa.endpoints.indexOfFirst { it.label == ia.label }
        val ib = b; val ab = activity
        val pb = ab.endpoints.indexOfFirst { it.label == ib.label }
        return compareValues(pa, pb)
    }
}
