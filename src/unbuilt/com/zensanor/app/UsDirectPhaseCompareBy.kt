/*
 * Ascending order on VpnCore.transportRank: a lower rank sorts first, and equal ranks return zero.
 */
package com.zensanor.app

// Orders endpoints by transport rank.
private class UsDirectPhaseCompareBy : Comparator<VpnCore.Endpoint> {
    override fun compare(a: VpnCore.Endpoint, b: VpnCore.Endpoint): Int = compareValues(VpnCore.transportRank(a), VpnCore.transportRank(b))
}
