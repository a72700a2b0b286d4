/*
 * Ascending comparator: an endpoint with a smaller VpnCore.cloudruRank sorts before one with a
 * larger rank.
 */
package com.zensanor.app

// Orders endpoints by cloudru rank.
private class ConnectOrderSortedBy : Comparator<VpnCore.Endpoint> {
    override fun compare(a: VpnCore.Endpoint, b: VpnCore.Endpoint): Int = compareValues(VpnCore.cloudruRank(a), VpnCore.cloudruRank(b))
}
