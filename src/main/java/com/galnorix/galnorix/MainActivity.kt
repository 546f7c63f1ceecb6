/*
 * Shows a full-screen SplashCircleView, carries its state through the activity's instance-state
 * bundle across recreation, and removes the view from its parent once its exit finishes.
 */
package com.galnorix.galnorix

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup

class MainActivity : Activity() {
    private lateinit var splash: SplashCircleView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        splash = SplashCircleView(this)
        splash.restoreState(savedInstanceState)
        setContentView(splash)

        // Takes the splash off the screen, which stops its circle loop.
        splash.startExit { (splash.parent as ViewGroup?)?.removeView(splash) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // putAll copies the splash's keys straight into the activity bundle, where a key of the
        // same name would be overwritten.
        outState.putAll(splash.saveState())
    }
}
