/*
 * Seven named bypass steps; no behavior or order is defined here.
 */
package com.zensanor.app

enum class BypassStep {
    NEXT_PORT,
    NEXT_TRANSPORT,
    AGGRESSIVE_FRAG,
    SOFT_FRAG,
    LOWER_MTU,
    WAIT_NETWORK,
    TRY_NEXT_PROFILE
}
