/*
 * Ascending order on VpnCore.cloudruRank; endpoints with equal rank compare as equal.
 */
package com.zensanor.app

// Orders endpoints by cloudru rank.
private class CloudruPhaseSortedBy : Comparator<VpnCore.Endpoint> {
    override fun compare(a: VpnCore.Endpoint, b: VpnCore.Endpoint): Int = compareValues(VpnCore.cloudruRank(a), VpnCore.cloudruRank(b))
}
