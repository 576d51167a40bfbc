package com.talvatix.viewer

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInScreenTest {
    @Test
    fun loginButtonIsEnabledOnlyWhileBothFieldsHoldText() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = activity.findViewById<Button>(R.id.login_button)
        val username = activity.findViewById<EditText>(R.id.username_field)
        val password = activity.findViewById<EditText>(R.id.password_field)

        assertFalse(login.isEnabled)
        username.setText("parent")
        assertFalse(login.isEnabled)
        password.setText("   ")
        assertFalse(login.isEnabled)
        password.setText("secret")
        assertTrue(login.isEnabled)
    }
}
