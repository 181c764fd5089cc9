package com.tallerel.intercom

import android.view.View
import android.widget.Button
import androidx.test.core.app.ActivityScenario
import com.tallerel.intercom.session.SessionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withoutATokenTheAppStartsOnTheChooseScreen() {
        ActivityScenario.launch(SessionActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                waitUntil { activity.findViewById<View>(R.id.selectLogin) != null }
                for (id in listOf(R.id.selectLogin, R.id.selectSignup, R.id.signInGoogle))
                    assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
            }
        }
    }
}
