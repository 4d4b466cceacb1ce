/*
 * Drives the credential flow through the launched activity under Robolectric. A page bridge call
 * opens the biometric prompt, the shadow prompt is then made to succeed, fail or error, and the
 * dialog's Compose root is found inside the shown dialog window. Fields are typed into and buttons
 * clicked through semantics actions, with the main looper idled after each step so recomposition
 * and posted work run. Saved values are checked through a fresh repository on the same
 * application. Autofill is checked through the script the web view evaluates when a page finishes.
 */
package com.example

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.data.CredentialRepository
import com.example.data.UserCredentials
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScaleShadowWebView::class])
class CredentialManagerTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application instead of keeping
     * one.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val login = "https://afrisub.com.ng/mobile/login"

    /** A page asks for the credential manager and the biometric check passes; returns the dialog's root. */
    private fun Launched.openDialog(): RootForTest {
        bridge.openCredentialManager()
        idleMain()
        // Succeeding the prompt is what shows the dialog; idling again lets it appear before the
        // check below.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleMain()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("dialog showing", dialog != null && dialog.isShowing)
        // The Compose content sits in the dialog window's own view tree, so the search starts from
        // that decor view.
        return dialog.window!!.decorView.findFirst(RootForTest::class.java)!!
    }

    /**
     * Merged nodes carry a button's text on its clickable node; unmerged ones keep each field's
     * test tag on the node that holds its edit actions.
     */
    private fun RootForTest.node(merged: Boolean, match: (SemanticsNode) -> Boolean) =
        semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged).first(match)

    private fun RootForTest.field(tag: String) = node(false) { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun RootForTest.type(tag: String, text: String) {
        // SetText replaces the whole field value, as typing would, and goes through the field's
        // onValueChange.
        field(tag).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idleMain()
    }

    private fun RootForTest.text(tag: String) = field(tag).config[SemanticsProperties.EditableText].text

    private fun RootForTest.click(label: String) {
        // A node's Text is a list of strings, joined here, so the label must match the button's
        // whole text, such as "Save".
        node(true) { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == label }
            .config[SemanticsActions.OnClick].action!!()
        idleMain()
    }

    private fun dialogShowing() = ShadowDialog.getLatestDialog()?.isShowing == true

    private fun Launched.finishPage(url: String): String? {
        shadow.webViewClient.onPageFinished(webView, url)
        // Null when the page produced no script, which is how the tests tell that autofill was
        // skipped.
        return shadow.lastEvaluatedJavascript
    }

    @Test
    fun biometricSuccessOpensTheDialog() {
        val app = Launched()
        app.bridge.openCredentialManager()
        idleMain()
        assertNotNull("prompt open", ShadowBiometricPrompt.getCurrentPrompt())
        assertFalse(dialogShowing())

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleMain()
        assertTrue(dialogShowing())
    }

    @Test
    fun biometricUnavailableFailureAndErrorKeepTheDialogHidden() {
        val manager = ctx.getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
        val app = Launched()
        app.bridge.openCredentialManager()
        idleMain()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        // Unavailable hardware makes the helper report its status number; the toast shows that
        // message after a fixed prefix.
        assertEquals("Biometric check: biometric unavailable (${BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE})",
            ShadowToast.getTextOfLatestToast())

        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(true)
        ShadowToast.reset()
        app.bridge.openCredentialManager()
        idleMain()
        // A failed match triggers no callback in the helper, so no toast appears and the prompt
        // stays current.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idleMain()
        assertNull("a failed attempt leaves the prompt open", ShadowToast.getTextOfLatestToast())
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "sensor busy")
        idleMain()
        assertEquals("Biometric check: sensor busy", ShadowToast.getTextOfLatestToast())
        assertFalse(dialogShowing())
    }

    @Test
    fun savedValuesAreStoredAndShownOnReopen() {
        val app = Launched()
        val root = app.openDialog()
        root.type("phone", "0801234")
        root.type("password", "secret")
        root.type("email", "a@b.ng")
        root.type("username", "ada")
        root.click("Save")

        assertFalse(dialogShowing())
        // A fresh repository reads the same preferences file, so equality proves the values
        // reached storage.
        assertEquals(UserCredentials("0801234", "secret", "a@b.ng", "ada"), CredentialRepository(ctx).getCredentials())
        val reopened = app.openDialog()
        assertEquals("0801234", reopened.text("phone"))
        assertEquals("ada", reopened.text("username"))
    }

    @Test
    fun cancelAndBackCloseTheDialogAndStoreNothing() {
        val app = Launched()
        app.openDialog().apply { type("phone", "0801234"); click("Cancel") }
        assertFalse(dialogShowing())
        assertFalse(CredentialRepository(ctx).getCredentials().hasAny())

        app.openDialog()
        // With the dialog up, back only closes it: the splash page stays, the web view never goes
        // back and the activity keeps running.
        app.activity.onBackPressedDispatcher.onBackPressed()
        idleMain()
        assertFalse(dialogShowing())
        assertEquals("file:///android_asset/splash.html", app.shadow.lastLoadedUrl)
        assertEquals(0, app.shadow.goBackInvocations)
        assertFalse(app.activity.isFinishing)
    }

    @Test
    fun loginPageIsFilledWithStoredValuesJsonQuoted() {
        CredentialRepository(ctx).saveCredentials(UserCredentials("0801234", "pa\"ss", "a@b.ng", "ada"))
        val script = Launched().finishPage(login)!!
        assertTrue(script.contains("phone: \"0801234\""))
        // The quote in the stored password must appear escaped, as in a JSON string, inside the
        // script.
        assertTrue(script.contains("password: \"pa\\\"ss\""))
        assertTrue(script.contains("username: \"ada\""))
    }

    @Test
    fun autofillRulesForValuesAndUrls() {
        // Whitespace-only values count as empty because hasAny tests isNotBlank.
        assertFalse(UserCredentials(" ", "", "\t", "").hasAny())
        assertTrue(UserCredentials(email = "a@b.ng").hasAny())

        val app = Launched()
        assertNull("nothing stored", app.finishPage(login))
        CredentialRepository(ctx).saveCredentials(UserCredentials(phone = "0801234"))
        // Autofill needs a stored value plus the right host and path: an extra letter before the
        // host or a non-login path gives no script, while an all-uppercase register address still
        // gets one.
        assertNull("lookalike host", app.finishPage("https://xafrisub.com.ng/mobile/login"))
        assertNull("other page", app.finishPage("https://afrisub.com.ng/dashboard"))
        assertNotNull("case-insensitive", app.finishPage("HTTPS://AFRISUB.COM.NG/MOBILE/REGISTER"))
    }
}
