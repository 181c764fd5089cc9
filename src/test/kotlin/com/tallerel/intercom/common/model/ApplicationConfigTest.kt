package com.tallerel.intercom.common.model

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationConfigTest {
    @Test
    fun configDecodesWhatItEncodesAndFallsBackToTheDefaults() {
        val blank = ApplicationConfig()
        assertEquals(listOf(5, 15, false), listOf(blank.hudBrightness, blank.volLevel, blank.isLedOFF))
        assertArrayEquals(LEDRingColor.Blue.color, blank.ledColor)

        val config = ApplicationConfig().apply {
            hudBrightness = 3; volLevel = 9; isLedOFF = true; ledColor = LEDRingColor.Purple.color
            isAdaptiveVol = true; isAdaptiveBrightness = true
        }
        val decoded = ApplicationConfig().decode(config.encoded) as ApplicationConfig
        assertEquals(listOf(3, 9, true, true, true), listOf(decoded.hudBrightness, decoded.volLevel, decoded.isLedOFF,
            decoded.isAdaptiveVol, decoded.isAdaptiveBrightness))
        assertArrayEquals(LEDRingColor.Purple.color, decoded.ledColor)

        assertSame(ApplicationConfig.defaultConfig, ApplicationConfig().decode("{broken"))
        assertEquals(15, (ApplicationConfig().decode("{\"volLevel\":\"loud\"}") as ApplicationConfig).volLevel)
    }
}
