package com.example.streamingapp.utils

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.HandlerCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * This allow to lock the movement in single direction (vertical or horizontal) only
 * and restricting the diagonal movement.
 */
fun RecyclerView.enforceSingleScrollDirection() {
    // The same enforcer is registered for both touch and scroll events, so it receives both.
    val enforcer = SingleScrollDirectionEnforcer()
    addOnItemTouchListener(enforcer)
    addOnScrollListener(enforcer)
}

/**
 * Set window background with transparent color
 */
fun Window.setWindowTransparent() {
    statusBarColor = Color.TRANSPARENT
    // setDecorFitsSystemWindows exists only from API 30 (R). Older versions use the deprecated
    // FLAG_LAYOUT_NO_LIMITS to draw behind the system bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        setDecorFitsSystemWindows(false)
    } else {
        @Suppress("DEPRECATION")
        setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        )
    }
}

/**
 * Helper method to determine the theme choice of the user (either in Light mode or Dark mode) and set
 * it to [AppCompatDelegate] to display the right theme of the UI components.
 */
fun Context.applyThemeStyle() {
    // Reads the saved choice, so saveIsDarkMode must run first for a change to apply. With nothing
    // stored, this gives MODE_NIGHT_NO.
    val sessionManager = SessionManager(this)
    if (sessionManager.getIsDarkMode()) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
    } else {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}

/**
 * Runs [action] with the latest text once the text has not changed for [delay] milliseconds.
 */
fun EditText.debounce(delay: Long, action: ((editable: Editable) -> Unit)) {
    // Its own main-thread handler: the view's one is null until the view is in a window.
    val handler = Handler(Looper.getMainLooper())
    addTextChangedListener(object : TextWatcher {

        override fun beforeTextChanged(cs: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(editable: Editable) {
            // The view's tag holds the token of the pending callback, if any, which is cancelled before posting a new one
            val token: Int = (getTag(id) as? Int) ?: 0
            getTag(id)?.let { handler.removeCallbacksAndMessages(it) }
            // Boxed once, so the next edit cancels with this very object (the handler matches
            // tokens by identity).
            val nextToken: Any = token + 1
            HandlerCompat.postDelayed(
                handler,
                { action(editable) },
                nextToken,
                delay,
            )
            // The next edit cancels this token and posts token + 1. For example, the third quick
            // edit cancels 2 and posts 3, so only the last action runs. The action receives the
            // live Editable and reads the text as it is when the delay ends.
            setTag(id, nextToken)
        }
    })
}
