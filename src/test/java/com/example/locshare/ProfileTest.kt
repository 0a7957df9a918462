/*
 * Drives MainActivity's bottom bar and the profile tab. The tests check tab switching and label
 * tint, also across a recreate. They check an avatar chosen through a GET_CONTENT result,
 * uploaded, and then shown again on a fresh screen and in a friend's list, and a picture that
 * can't be read. They also check the consent card, the permission summary, the settings shortcuts
 * and a confirmed logout. Each test reaches the profile through profileOf(), which clicks
 * navProfile and returns the fragment that tab() finds.
 */
package com.example.locshare

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {

    private fun profileOf(main: MainActivity): Fragment {
        main.findViewById<View>(R.id.navProfile).performClick()
        idle()
        return main.tab("profile")
    }

    private fun Fragment.text(id: Int) = find<TextView>(id).text.toString()

    @Test
    fun bottomBarSwitchesTabsAndTintsTheChosenOne() {
        val controller = openMain(register())
        val main = controller.get()
        main.findViewById<View>(R.id.navFriends).performClick()
        idle()
        assertTrue(main.tab("friends").isVisible)
        // The other tabs are hidden, not removed, so all three fragments stay in place side by
        // side.
        assertTrue(main.tab("home").isHidden && main.tab("profile").isHidden)
        val primary = ContextCompat.getColor(app, R.color.primary)
        assertEquals(primary, main.findViewById<TextView>(R.id.navFriendsLabel).currentTextColor)
        // The chosen label takes R.color.primary and the others take R.color.text_muted.
        assertEquals(ContextCompat.getColor(app, R.color.text_muted), main.findViewById<TextView>(R.id.navHomeLabel).currentTextColor)

        profileOf(main)
        assertTrue(main.tab("profile").isVisible && main.tab("friends").isHidden)
        assertEquals(primary, main.findViewById<TextView>(R.id.navProfileLabel).currentTextColor)

        // After recreate, one click must still leave only the friends tab visible, which would
        // fail if restored tabs stayed shown next to newly added ones.
        val again = controller.recreate().get().also { idle() }
        again.findViewById<View>(R.id.navFriends).performClick()
        idle()
        assertTrue(again.tab("friends").isVisible && again.tab("home").isHidden && again.tab("profile").isHidden)
    }

    /** Picks the file as the gallery would hand it back. */
    private fun pick(main: MainActivity, profile: Fragment, file: File) {
        profile.find<View>(R.id.avatarBox).performClick()
        // The avatar click starts an ACTION_GET_CONTENT request for a result; the reply carries a
        // plain file: URI to the picture.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun avatarPickedFromTheGalleryIsUploadedAndComesBackFromTheServer() {
        val (a, b) = listOf(register(), register())
        befriend(a, b)
        val main = openMain(a).get()
        val profile = profileOf(main)
        assertEquals(a.name, profile.text(R.id.textProfileName))
        assertEquals("已登录", profile.text(R.id.textProfileSub))

        // A 900 × 600 red PNG in the cache dir gives the picker a picture that decodes.
        val picture = File(app.cacheDir, "photo.png")
        picture.outputStream().use { out ->
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        pick(main, profile, picture)
        waitFor("the upload") { toast() == "头像已更新" }
        // Alpha 1 means the uploaded picture is already shown in this fragment.
        assertEquals(1f, profile.find<ImageView>(R.id.imageAvatar).alpha)

        // A new MainActivity for a checks that the avatar comes back on a fresh screen, not only
        // in the view that uploaded it.
        val again = profileOf(openMain(a).get())
        val avatar = again.find<ImageView>(R.id.imageAvatar)
        waitFor("the avatar") { avatar.drawable != null }
        // 600 ms of main-looper time lets the timed alpha changes finish, so the picture ends
        // fully shown and the letter fully hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(1f, avatar.alpha)
        assertEquals(0f, again.find<TextView>(R.id.textAvatarLetter).alpha)

        // b, a's friend, must see the same avatar in the friends list.
        val friends = openMain(b).get().tab("friends")
        waitFor("the friend's avatar") { friends.view?.findViewById<ImageView>(R.id.imageFriendAvatar)?.drawable != null }
    }

    @Test
    fun anUnreadablePictureIsNotUploaded() {
        val main = openMain(register()).get()
        val profile = profileOf(main)
        // missing.png is never written, so the URI points at no file; nothing is uploaded, and the
        // hint keeps its default text.
        pick(main, profile, File(app.cacheDir, "missing.png"))
        assertEquals("这张图读不出来，换一张试试", toast())
        assertEquals("点头像更换", profile.text(R.id.textAvatarHint))
    }

    @Test
    fun consentCardPermissionOverviewAndBatteryShortcut() {
        val main = openMain(register()).get()
        val profile = profileOf(main)
        val consent = profile.find<View>(R.id.btnConsent)
        assertEquals(View.VISIBLE, profile.find<View>(R.id.cardConsent).visibility)
        // The consent button stays disabled until the checkbox is ticked.
        assertFalse(consent.isEnabled)
        profile.find<CheckBox>(R.id.checkConsent).isChecked = true
        consent.performClick()
        assertEquals(View.GONE, profile.find<View>(R.id.cardConsent).visibility)
        assertTrue(store.consentGiven)
        assertEquals("已记录你的同意", toast())

        assertEquals("✗ 定位\n✗ 通知\n✗ 始终允许（锁屏后可能收不到）", profile.text(R.id.textPermStatus))
        assertEquals("去设置权限", profile.text(R.id.btnPerm))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // The summary is rebuilt in onResume, called here by hand after granting; the button text
        // turns from 去设置权限 to 查看 / 补充权限.
        profile.onResume()
        assertEquals("✓ 定位\n✓ 通知\n✗ 始终允许（锁屏后可能收不到）", profile.text(R.id.textPermStatus))
        assertEquals("查看 / 补充权限", profile.text(R.id.btnPerm))

        profile.find<View>(R.id.btnPerm).performClick()
        assertEquals(PermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        profile.find<View>(R.id.btnBattery).performClick()
        val battery = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.example.locshare", battery.dataString)
    }

    @Test
    fun logoutStopsTheServiceTellsTheServerAndClearsTheSession() {
        val a = register()
        val main = openMain(a).get()
        // Consent and Status.running are set by hand; logout must stop the service and clear the
        // login, yet keep consent and the server address.
        store.consentGiven = true
        LocationService.Status.running = true
        profileOf(main).find<View>(R.id.btnLogout).performClick()
        // Logout goes ahead only after the positive button of the confirming dialog is clicked.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertFalse(store.isLoggedIn)
        assertEquals(url, store.serverUrl)
        assertTrue(store.consentGiven)
        // Ending the token on the server may finish after the screen has gone, so Api.me is polled
        // until it answers UNAUTHORIZED.
        waitFor("the server to end the token") { answer { Api.me(url, a.token, it) } == "UNAUTHORIZED: 请先登录" }
    }
}
