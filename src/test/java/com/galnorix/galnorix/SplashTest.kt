/*
 * Drives MainActivity under Robolectric with frames paused, advancing the main looper in 50 ms
 * slices so the splash can be sampled at chosen times. Each test builds a fresh activity through
 * launch() and reads the splash through positions(). The tests check the red background and three
 * circles, the repeating slide-and-fade loop, the roughly one-second exit fade that removes the
 * splash, resuming that fade after recreation from a saved bundle, and that a detached splash
 * stops changing.
 */
package com.galnorix.galnorix

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    // Frames come only as the clock is stepped, so the endless loop can be followed.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Whole 50 ms slices only: step(120) advances 100 ms, and anything under 50 advances nothing.
     */
    private fun step(millis: Int) = repeat(millis / 50) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }

    /**
     * setup() takes the activity through create, start and resume, so the splash is attached and
     * its exit has already begun.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun ActivityController<MainActivity>.content() = get().findViewById<ViewGroup>(android.R.id.content)

    /**
     * Assumes the splash is the content's first child, so this cast fails once the splash has been
     * removed.
     */
    private fun ActivityController<MainActivity>.splash() = content().getChildAt(0) as SplashCircleView

    // The container's translation, then the first and the third circle's alpha.
    private fun View.positions() =
            listOf(R.id.splash_circle_container, R.id.splash_circle_first, R.id.splash_circle_third)
                    .map { findViewById<View>(it) }
                    .map { if (it.id == R.id.splash_circle_container) it.translationX else it.alpha }

    @Test
    fun startShowsSplashOnRed() {
        val splash = launch().splash()

        assertEquals(splash.context.getColor(R.color.redAccent), (splash.background as ColorDrawable).color)
        assertEquals(3, splash.findViewById<ViewGroup>(R.id.splash_circle_container).childCount)
        // No saved state: restoreState(null) leaves the view opaque.
        assertEquals(1f, splash.alpha)
    }

    @Test
    fun loopFadesSlidesAndSnapsBack() {
        val splash = launch().splash()
        val distance = splash.resources.getDimension(R.dimen.distanceBetween)

        // Timeline checked: at 400 ms the slide is partway with the third circle hidden, at 500 ms
        // the container is back at 0 with that circle shown, at 750 ms the first circle is shown
        // too, and by 850 ms the third is fading again.
        step(400)
        val (slid, _, third) = splash.positions()
        assertEquals(0f, third)
        assertTrue(slid > 0f && slid < distance)
        step(100)
        assertEquals(listOf(0f, 0f, 1f), splash.positions())
        step(250)
        assertEquals(listOf(0f, 1f, 1f), splash.positions())
        step(100)
        assertTrue(splash.positions()[2] < 1f)
    }

    @Test
    fun exitFadesOutAndRemovesSplash() {
        val controller = launch()
        val splash = controller.splash()

        // 950 ms falls short of the one-second exit fade and 1050 ms passes it.
        step(950)
        assertTrue(splash.alpha > 0f && splash.isAttachedToWindow)
        step(100)
        assertEquals(0f, splash.alpha)
        assertEquals(0, controller.content().childCount)
    }

    @Test
    fun recreatedActivityResumesExit() {
        val controller = launch()
        step(450)
        val alpha = controller.splash().alpha
        val bundle = Bundle()
        // The bundle is taken before destroy, so it holds the exit progress at 450 ms.
        controller.pause().stop().saveInstanceState(bundle).destroy()

        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup(bundle)
        // Saved progress is the complement of alpha, e.g. an alpha of 0.6 is saved as 0.4.
        assertEquals(1f - alpha, bundle.getFloat("totalTransitionPercent"), 0.001f)
        assertEquals(alpha, recreated.splash().alpha, 0.001f)
        // What is left of the fade takes 1000 x (1 - progress) ms.
        step((alpha * 1000).toInt() + 100)
        assertEquals(0, recreated.content().childCount)
    }

    /**
     * Records the state at a given time, detaches the splash, then runs 500 ms more; any change
     * means an animation kept running or a finished step started its successor.
     */
    private fun detachAfter(millis: Int) {
        val controller = launch()
        val splash = controller.splash()
        step(millis)
        val positions = splash.positions()

        controller.content().removeView(splash)
        step(500)
        assertEquals(positions, splash.positions())
    }

    /**
     * At 100 ms the first slide has not yet ended.
     */
    @Test
    fun detachedSplashStopsMoving() = detachAfter(100)

    // Mid-slide and mid-fade-in: the cancelled step must not start the next one.
    @Test
    fun cancelledStepStartsNoNextStep() = listOf(450, 650).forEach { detachAfter(it) }
}
