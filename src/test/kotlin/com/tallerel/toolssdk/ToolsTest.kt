/*
 * Checks two TallerelTools helpers on the Robolectric application context. userInfo reports the
 * app version with its version code and the phone's maker and model. The configuration manager
 * stores an ApplicationConfig under a key, reads it back and emits each stored config on changes.
 */
package com.tallerel.toolssdk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tallerel.intercom.common.model.ApplicationConfig
import com.tallerel.toolssdk.open.TallerelTools
import com.tallerel.toolssdk.open.constants.GenericDataException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun userInfoTellsTheAppVersionAndThePhoneModel() {
        // getInternalMutablePackageInfo edits the package info that the shadow package manager
        // returns, so userInfo sees version name 2.1 and code 45.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            versionName = "2.1"; longVersionCode = 45
        }
        ShadowBuild.setManufacturer("Google"); ShadowBuild.setModel("Pixel 8")
        val info = TallerelTools.userInfo(context)
        // The version name is followed by the code in brackets: 2.1 and 45 give "2.1 (45)".
        assertEquals("2.1 (45)", info.appVersion)
        assertEquals("Google Pixel 8", info.phoneInfo)
        ShadowBuild.setManufacturer("abc"); ShadowBuild.setModel("abc 5")
        // A model that already starts with the maker is not prefixed again, and the first letter
        // is capitalised: maker abc with model "abc 5" gives "Abc 5".
        assertEquals("Abc 5", TallerelTools.userInfo(context).phoneInfo)
    }

    @Test
    fun theConfigStoreKeepsAConfigAndAnnouncesTheChange() {
        val store = TallerelTools.configurationManager(context)
        val config = ApplicationConfig().apply { volLevel = 7; isLedOFF = true }
        // skip(1) drops the first emission, so the value checked is the one from the store call
        // below.
        val changes = store.changes.skip(1).test()
        // store hands back the very instance it was given.
        assertSame(config, store.store(config, "stored").blockingGet())
        changes.assertValue(config)
        val read = store.read(ApplicationConfig::class.java, "stored")!!
        assertEquals(7 to true, read.volLevel to read.isLedOFF)
        assertNull(store.read(ApplicationConfig::class.java, "never-stored"))
        // An empty key fails with GenericDataException, and the count check below shows that a
        // failed store emits no change.
        store.store(config, "").test().assertError(GenericDataException::class.java)
        changes.assertValueCount(1)
    }
}
