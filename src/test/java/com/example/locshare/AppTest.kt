/*
 * Robolectric base for the app's tests. It registers accounts on StandInServer and runs Api calls
 * to completion by pumping the main looper. It also gives shortcuts for opening screens and
 * reading dialogs and toasts. Api answers are delivered on the main thread, which Robolectric only
 * runs when idled, so every wait goes through idle(). LocationService.Status is reset before each
 * test so one test's running or report state does not reach the next.
 */
package com.example.locshare

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.example.locshare.stub.StandInServer
import java.net.InetAddress
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the app's tests share: the stand-in server, accounts on it, and waiting on the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    class Account(val id: String, val name: String, val token: String)

    protected val url: String = StandInServer.url
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use builds a new AccountStore over the same application. Values
     * written through one use are read back through the next.
     */
    protected val store get() = AccountStore(app)

    @Before
    fun resetServiceStatus() = LocationService.Status.reset()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun waitFor(what: String = "condition", cond: () -> Boolean) {
        // Gives up after 10 s. It checks the condition after each idle and sleeps 10 ms between
        // tries so network threads can make progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Runs one Api call to its answer: the JSON on success, "errCode: message" on an error. */
    protected fun answer(call: (Api.Callback1<JSONObject>) -> Unit): Any {
        // Stays null until one of the callbacks fires; waitFor polls for it to become non-null.
        var result: Any? = null
        call(object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) { result = value }
            // An empty code yields a string starting with ": ", which ApiTest matches.
            override fun onError(message: String, code: String) { result = "$code: $message" }
        })
        waitFor("the server's answer") { result != null }
        return result!!
    }

    protected fun ok(call: (Api.Callback1<JSONObject>) -> Unit): JSONObject {
        val r = answer(call)
        // A failed call's "code: message" string becomes the assertion's message.
        return r as? JSONObject ?: throw AssertionError(r)
    }

    protected fun register(prefix: String = "user"): Account {
        // Six characters of a random UUID follow the prefix, for example "ann3f9a1c", so repeated
        // runs against the same server do not hit a taken name.
        val name = prefix + UUID.randomUUID().toString().take(6)
        // The password and the security question and answer are fixed; LoginTest logs in and
        // resets with these values.
        val r = ok { Api.register(url, name, "secret1", "宠物名", "阿黄", it) }
        return Account(r.getJSONObject("user").getString("userId"), name, r.getString("token"))
    }

    /**
     * a sends the request and b accepts it, so the friendship exists on both sides.
     */
    protected fun befriend(a: Account, b: Account) {
        ok { Api.sendFriendRequest(url, a.token, b.name, it) }
        ok { Api.respondFriend(url, b.token, a.id, true, it) }
    }

    protected fun friendsOf(a: Account): List<JSONObject> {
        val fr = ok { Api.me(url, a.token, it) }.getJSONArray("friends")
        return (0 until fr.length()).map { fr.getJSONObject(it) }
    }

    protected fun signIn(a: Account) {
        store.serverUrl = url
        store.token = a.token
        store.userId = a.id
        store.username = a.name
    }

    protected fun openMain(a: Account): ActivityController<MainActivity> {
        signIn(a)
        // setup takes the activity through create, start and resume, and idle lets the work it
        // posted run.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /**
     * The !! fails the test outright when no fragment has that tag.
     */
    protected fun MainActivity.tab(tag: String): Fragment = supportFragmentManager.findFragmentByTag(tag)!!

    protected fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

    protected fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    protected fun pickItem(index: Int) {
        // Clicks the list item at index on the latest AlertDialog, without needing a real row
        // view.
        dialog().listView.performItemClick(null, index, 0L)
        idle()
    }

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** An HTTPS server on localhost, trusted like the stand-in, that gives each path the body a test sets. */
    protected fun cannedServer(vararg bodies: Pair<String, String>): String {
        val server = MockWebServer()
        // Serves HTTPS with StandInServer.certificate, so the app's client accepts it the same way
        // it accepts the shared server.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(StandInServer.certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                bodies.toMap()[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        // Port 0 lets the system pick a free port, which the returned address carries.
        server.start(InetAddress.getByName("localhost"), 0)
        return "https://localhost:${server.port}"
    }
}
