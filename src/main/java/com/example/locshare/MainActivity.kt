/*
 * Blocks the main screen until the account store reports a login, then hosts three fragments in
 * one container and switches between them from a bottom bar. All three fragments are added once
 * and then hidden or shown rather than replaced, so each keeps its views and state while off
 * screen. `active` must always name the fragment the FragmentManager is showing, because every
 * switch hides it before showing the target. `refreshCurrent` reloads the friends page only while
 * it is the visible tab.
 */
package com.example.locshare

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class MainActivity : AppCompatActivity() {
    private lateinit var store: AccountStore
    private lateinit var navHome: LinearLayout
    private lateinit var navFriends: LinearLayout
    private lateinit var navProfile: LinearLayout

    private var homeFragment = HomeFragment()
    private var friendsFragment = FriendsFragment()
    private var profileFragment = ProfileFragment()
    /**
     * Starts as the home fragment to match the first-launch transaction; on recreation it is
     * reassigned from the restored fragments.
     */
    private var active: Fragment = homeFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AccountStore(this)
        // When logged out, the activity opens the login screen and finishes, so Back does not
        // return here; the early return also skips `bindNav`, leaving the nav fields unset.
        if (!store.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        bindNav()

        // 首次创建：将三个 Fragment 都 add 上，默认显示第一个
        if (savedInstanceState == null) {
            // Home is added last and is the only fragment not hidden, so it is the one visible
            // after the first commit.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, profileFragment, "profile").hide(profileFragment)
                .add(R.id.fragmentContainer, friendsFragment, "friends").hide(friendsFragment)
                .add(R.id.fragmentContainer, homeFragment, "home")
                .commit()
            active = homeFragment
        } else {
            // After recreation the FragmentManager holds the restored fragments, so the fields take
            // those.
            homeFragment = supportFragmentManager.findFragmentByTag("home") as HomeFragment
            friendsFragment = supportFragmentManager.findFragmentByTag("friends") as FriendsFragment
            profileFragment = supportFragmentManager.findFragmentByTag("profile") as ProfileFragment
            // `first` throws if every restored fragment is hidden, so exactly one must have been
            // left visible before recreation.
            active = listOf(homeFragment, friendsFragment, profileFragment).first { !it.isHidden }
        }
        // Runs after recreation too, so the app always returns to the home tab and resets the tab
        // colors.
        select(0)
    }

    private fun bindNav() {
        navHome = findViewById(R.id.navHome)
        navFriends = findViewById(R.id.navFriends)
        navProfile = findViewById(R.id.navProfile)
        navHome.setOnClickListener { select(0) }
        navFriends.setOnClickListener { select(1) }
        navProfile.setOnClickListener { select(2) }
    }

    /**
     * Index 0 is home and 1 is friends; any other value, including 2 or an out-of-range number,
     * selects profile. If the target is already active, it is hidden and then shown again, so it
     * stays visible.
     */
    private fun select(index: Int) {
        val target: Fragment = when (index) {
            0 -> homeFragment
            1 -> friendsFragment
            else -> profileFragment
        }
        supportFragmentManager.beginTransaction()
            .hide(active)
            .show(target)
            .commit()
        active = target

        tint(navHome, R.id.navHomeIcon, R.id.navHomeLabel, index == 0)
        tint(navFriends, R.id.navFriendsIcon, R.id.navFriendsLabel, index == 1)
        tint(navProfile, R.id.navProfileIcon, R.id.navProfileLabel, index == 2)
    }

    /**
     * The icon and label are looked up inside `root` and get the same color: primary when
     * selected, muted otherwise.
     */
    private fun tint(root: LinearLayout, iconId: Int, labelId: Int, selected: Boolean) {
        val color = ContextCompat.getColor(
            this, if (selected) R.color.primary else R.color.text_muted
        )
        root.findViewById<ImageView>(iconId).setColorFilter(color)
        root.findViewById<TextView>(labelId).setTextColor(color)
    }

    /** 当前显示好友页时重新加载 */
    fun refreshCurrent() {
        (active as? FriendsFragment)?.reload()
    }
}
