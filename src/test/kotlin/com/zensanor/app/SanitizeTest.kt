package com.zensanor.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** Публичный текст отладки: адреса серверов скрыты, время остаётся. */
class SanitizeTest {
    @Test fun everyIpv6FormIsHiddenButClockTimesStay() {
        assertEquals("сервер в 12:34:56", Sanitize.public("2001:db8:0:0:0:0:2:1 в 12:34:56"))
        assertEquals("сервер", Sanitize.public("2001:db8::2:1"))
    }
}
