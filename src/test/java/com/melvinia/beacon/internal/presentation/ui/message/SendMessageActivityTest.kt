/*
 * Robolectric tests that drive SendMessageActivity end to end against the in-process SupportServer
 * held by Koin, reading the screen through synthetic view properties. Koin starts before and stops
 * after each test, so server and draft contents never carry over between tests. Helpers open the
 * screen and drain the main looper, check for visible text, fill and submit the form, and read
 * which activity was started last.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.app.Activity.*
import android.content.*
import android.net.*
import android.os.*
import android.view.*
import android.widget.*
import com.melvinia.beacon.core.ui.message.form.*
import com.melvinia.beacon.internal.core.model.*
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.mvi.legacy.*
import com.melvinia.beacon.internal.presentation.ui.home.*
import com.melvinia.beacon.stubs.*
import kotlinx.android.synthetic.main.hs_beacon_activity_send_message.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.koin.core.context.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.*

@RunWith(RobolectricTestRunner::class)
class SendMessageActivityTest {
    // A getter rather than a stored value, so each access reads the server of the current test's
    // Koin start.
    private val server get() = GlobalContext.get().get<SupportServer>()
    // Serves as the launching activity for openIntent and launch.
    private val home by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    private val field = CustomField("id", "Order")

    // Paired with stopKoin after each test, every test gets fresh singletons.
    @Before
    fun start() = SendMessageInit.ensureKoinStarted()

    @After
    fun stop() = stopKoin()

    // Runs posted main-thread work so rendering has finished before assertions.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(intent: Intent = SendMessageActivity.openIntent(home)) =
        Robolectric.buildActivity(SendMessageActivity::class.java, intent).setup().also { idle() }

    // findViewsWithText matches on a case-insensitive substring, and the result is true if any
    // matching view is actually shown.
    private fun SendMessageActivity.shows(text: String) =
        arrayListOf<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown }

    // Returns [name flagged, email flagged], e.g. send("Ada", "a@") gives [false, true].
    private fun SendMessageActivity.send(name: String, email: String = "a@b.co") = with(messageForm) {
        nameInput.setText(name)
        emailInput.setText(email)
        messageInput.setText("Hi")
        beaconBottomBar.sendButton.performClick()
        idle()
        listOf(nameInput, emailInput).map { it.error != null }
    }

    // Each call takes the next started activity off the queue, so two calls read two launches in
    // order; the result is the simple class name or null.
    private fun SendMessageActivity.started() = shadowOf(this).nextStartedActivity?.component?.className?.substringAfterLast('.')

    @Test
    fun loadsTheFormAfterARetryAndCollapsesTheAppBar() {
        server.config = BeaconConfig(listOf("Ada"), false, listOf(field))
        // With the server unreachable, loading the config fails and the screen must show the
        // stub's error text.
        server.reachable = false
        with(open().get()) {
            assertTrue(shows("The server can't be reached") && !messageForm.isShown)
            server.reachable = true
            retry()
            // The custom field's input shows its label as hint, and the attach button is hidden
            // because attachments are off in this config.
            assertTrue(!errorView.isShown && shows("Ada") && messageForm.customInput.hint == "Order" && !beaconBottomBar.attachButton.isShown)
            appBarLayout.setExpanded(false, false)
            // An empty name fails validation, so the form stays on screen with the app bar
            // collapsed.
            send("")
            assertEquals("Send us a message" to View.INVISIBLE, collapsingToolbar.title to agentsHeader.visibility)
            onState(MessageViewState.ErrorViewState(IOException("Gone")))
            // A plain ErrorViewState with no retry type must leave the retry button hidden.
            assertFalse(errorView.getChildAt(1).isShown)
        }
    }

    @Test
    fun aDraftSurvivesAPauseAndTheSentMessageClearsIt() {
        server.config = BeaconConfig(listOf(), true, listOf(field))
        // Seeds an earlier message from the same email so the sent screen offers previous
        // conversations.
        server.messages += FormFieldValues(email = "a@b.co")
        val draft = open()
        // This value must reach the server after the pause, which the check on messages[1] proves.
        draft.get().messageForm.customInput.setText("42")
        val screen = draft.pause().let { open() }
        with(screen.get()) {
            assertEquals(listOf(false, true), send("Ada", "a@"))
            assertTrue(shows("Please fill in the marked fields"))
            // A name of one space is blank, while the default email is valid.
            assertEquals(listOf(true, false), send(" "))
            server.reachable = false
            // The failed send followed by a retry must deliver the same values exactly once.
            send("Ada")
            server.reachable = true
            retry()
            // Index 1 because index 0 is the seeded message.
            assertEquals(FormFieldValues("Ada", "a@b.co", "Hi", listOf(), mapOf(field to CustomFieldValue("42"))), server.messages[1])
            assertEquals(RESULT_OK, shadowOf(this).resultCode)
            messageSentView.viewMessagesButton.performClick()
            messageSentView.previousConversationsButton.performClick()
            assertEquals(listOf("ConversationsActivity", "ConversationsActivity", true), listOf(started(), started(), isFinishing))
        }
        // After a successful send, pausing must not save the draft again, so the next screen's
        // custom input is empty.
        screen.pause()
        assertEquals("", "${open().get().messageForm.customInput.text}")
    }

    @Test
    fun attachingUploadsThePickedFileOrShowsWhyNot() {
        // The file holds 3 bytes, which is over the 2-byte limit set later.
        val result = Intent().setData(Uri.fromFile(File.createTempFile("log", ".txt").apply { writeText("log") }))
        with(open().get()) {
            val pick = {
                beaconBottomBar.attachButton.performClick()
                shadowOf(this).nextStartedActivityForResult
            }
            messageForm.nameInput.setText("Ada")
            val picker = pick()
            // A second pick while the first is pending must start nothing, hence null.
            assertEquals(1009 to null, picker.requestCode to pick())
            shadowOf(this).receiveResult(picker.intent, RESULT_OK, result)
            idle()
            assertTrue(shows("Uploading ${result.data?.lastPathSegment}") && "${messageForm.nameInput.text}" == "Ada")
            // The default config has no custom fields, so index 3 is the attachment list.
            val row = messageForm.getChildAt(3) as ViewGroup
            row.getChildAt(0).performClick()
            assertEquals(result.data, shadowOf(this).nextStartedActivity.data)
            // Clicking the remove button must empty the row.
            row.getChildAt(1).performClick()
            server.uploadLimit = 2
            // A cancelled result must still release the picker, or the next pick would start
            // nothing.
            shadowOf(this).receiveResult(pick().intent, RESULT_CANCELED, null)
            shadowOf(this).receiveResult(pick().intent, RESULT_OK, result)
            idle()
            // 3 bytes exceed the 2-byte limit, so the limit message must show and no attachment
            // row is added.
            assertTrue(shows("is over the 2 byte limit") && row.childCount == 0)
        }
    }

    @Test
    fun upAndQuitCloseTheScreen() {
        with(open().get()) {
            shadowOf(this).clickMenuItem(android.R.id.home)
            // Up must start the manifest parent and close with the fade-out exit animation.
            assertEquals("HomeActivity" to android.R.anim.fade_out, started() to shadowOf(this).pendingTransitionExitAnimationResourceId)
        }
        val quit = open().get()
        shadowOf(quit).clickMenuItem(com.melvinia.beacon.ui.R.id.quit)
        // Launched from home for a result, the screen must finish on up without starting anything.
        SendMessageActivity.launch(home)
        with(open(shadowOf(home).nextStartedActivityForResult.intent).get()) {
            shadowOf(home).clearNextStartedActivities()
            shadowOf(this).clickMenuItem(android.R.id.home)
            assertEquals(listOf(true, true, null), listOf(quit.isFinishing, isFinishing, started()))
        }
        // Removing the parent declaration from the shadow package manager lets the test check that
        // a screen without a parent still opens without finishing.
        with(home.packageManager) { shadowOf(this).addOrUpdateActivity(getActivityInfo(quit.componentName, 0).apply { parentActivityName = null }) }
        assertFalse(open().get().isFinishing)
    }

    // The retry button is ErrorView's second child.
    private fun SendMessageActivity.retry() = errorView.getChildAt(1).performClick()

    // With one custom field, its input sits at index 3 after the name, email and message inputs.
    private val MessageFormView.customInput get() = getChildAt(3) as EditText
}
