/*
 * Six failure causes, with UNKNOWN covering anything not classified.
 */
package com.zensanor.app

enum class Cause {
    PORT_CLOSED,
    HANDSHAKE_FAILED,
    RESET_AFTER_TRAFFIC,
    NO_DATA_MTU,
    NETWORK_ABSENT,
    UNKNOWN
}
