package com.example.locshare

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.locshare.stub.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start: the stand-in server, then the real LoginActivity opened by the deep link that points
 * the app at it, the dialog confirmed, and what the screen shows printed.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("locshare://connect?url=${StandInServer.url}"))
        val activity = Robolectric.buildActivity(LoginActivity::class.java, link).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("LoginActivity shows:")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) println("  ${v.javaClass.simpleName}: " + if (v is EditText && v.text.isEmpty()) "(${v.hint})" else v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.findViewById(android.R.id.content))
    }
}
