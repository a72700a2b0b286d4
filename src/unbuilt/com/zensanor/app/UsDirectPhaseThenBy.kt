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
        // The first label match wins when labels repeat; e.g. a at index 2 and b unlisted (-1)
        // returns positive, so b goes first.
        val pa = activity.endpoints.indexOfFirst { it.label == a.label }
        val pb = activity.endpoints.indexOfFirst { it.label == b.label }
        return compareValues(pa, pb)
    }
}
