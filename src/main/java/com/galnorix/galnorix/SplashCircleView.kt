/*
 * A full-screen splash view fills itself with an accent color and inflates a row of circles. It
 * starts looping an animation from its constructor: the third circle fades out, the container
 * slides, then the container jumps back and the first circle fades in. Each step's end listener
 * starts the next step, so the loop needs no outside driver. startExit fades the whole view out
 * and records its progress in transitionPercent. saveState and restoreState carry that progress
 * across, so a restored view resumes a partial exit with a shorter duration before running the
 * given action.
 */
package com.galnorix.galnorix

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import kotlin.math.roundToLong

class SplashCircleView(context: Context?) : FrameLayout(context) {
    private val circleContainer: LinearLayout
    private val firstCircle: ImageView
    private val thirdCircle: ImageView

    private var endAction: Runnable? = null

    private var fadeOutAnimator: ViewPropertyAnimator? = null
    private var fadeInAnimator: ViewPropertyAnimator? = null
    private var slideAnimator: ViewPropertyAnimator? = null
    private var exitAnimator: ViewPropertyAnimator? = null

    /**
     * Captured just before each slide and written back at the next fade-in, so the container
     * returns to the same spot every cycle instead of drifting further each loop.
     */
    private var startTranslationX: Float = 0f
    private var transitionPercent: Float = 0f
    /**
     * Fraction of the exit already completed before a restore; progressListener spreads the new
     * animator's fraction over only the remaining span.
     */
    private var restoredPercent: Float = 0f
    private var slideDistance = 0f

    // The circle animation loops: fade out -> slide -> fade in -> fade out ...
    private val fadeOutEndListener = object : AnimatorListenerAdapter() {
        // Removing listeners here means the end notification that follows a cancel does not chain
        // into the next step.
        override fun onAnimationCancel(animation: Animator) {
            animation.removeAllListeners()
        }

        override fun onAnimationEnd(animation: Animator) {
            animation.removeAllListeners()
            startSlide()
        }
    }

    private val slideEndListener = object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
            animation.removeAllListeners()
        }

        override fun onAnimationEnd(animation: Animator) {
            animation.removeAllListeners()
            startFadeIn()
        }
    }

    private val fadeInEndListener = object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
            animation.removeAllListeners()
        }

        override fun onAnimationEnd(animation: Animator) {
            animation.removeAllListeners()
            startFadeOut()
        }
    }

    /**
     * Example: with restoredPercent 0.4 and an animated fraction of 0.5, progress becomes 0.4 +
     * 0.5 × 0.6 = 0.7.
     */
    private val progressListener =
            ValueAnimator.AnimatorUpdateListener { animator ->
                transitionPercent = restoredPercent + animator.animatedFraction * (1f - restoredPercent)
            }

    private val exitEndListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            animation.removeAllListeners()
            endAction?.run()
        }
    }

    init {
        // The theme-aware lookup needs API 23 and a non-null context; older releases fall back to
        // the deprecated overload.
        val color =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    resources.getColor(R.color.redAccent, context!!.theme)
                } else {
                    @Suppress("DEPRECATION") (resources.getColor(R.color.redAccent))
                }
        setBackgroundColor(color)

        slideDistance = resources.getDimensionPixelSize(R.dimen.distanceBetween).toFloat()

        // Inflated with no parent so that the match-parent params passed to addView below decide
        // its size.
        @SuppressLint("InflateParams") val splashLayout: RelativeLayout =
                inflate(context, R.layout.splash_layout, null) as RelativeLayout
        circleContainer = splashLayout.findViewById<LinearLayout>(R.id.splash_circle_container)
        firstCircle = splashLayout.findViewById<ImageView>(R.id.splash_circle_first)
        thirdCircle = splashLayout.findViewById<ImageView>(R.id.splash_circle_third)

        addView(splashLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        startFadeOut()
    }

    private fun startFadeIn() {
        // Resets the state left by the fade-out and slide before the first circle fades in.
        circleContainer.translationX = startTranslationX
        thirdCircle.alpha = 1f
        firstCircle.alpha = 0f

        fadeInAnimator = firstCircle.animate()
                .alpha(1f)
                .setDuration(SUB_ANIMATION_DURATION)
                .setInterpolator(AccelerateInterpolator())
                .setListener(fadeInEndListener)

        fadeInAnimator!!.start()
    }

    private fun startFadeOut() {
        fadeOutAnimator = thirdCircle.animate()
                .alpha(0f)
                .setDuration(SUB_ANIMATION_DURATION)
                .setInterpolator(AccelerateInterpolator())
                .setListener(fadeOutEndListener)

        fadeOutAnimator!!.start()
    }

    private fun startSlide() {
        startTranslationX = circleContainer.translationX

        slideAnimator = circleContainer.animate()
                .translationXBy(slideDistance)
                .setDuration(SUB_ANIMATION_DURATION)
                .setInterpolator(AccelerateInterpolator())
                .setListener(slideEndListener)

        slideAnimator!!.start()
    }

    /**
     * Only the exit progress is saved; the circle loop restarts from scratch in a new instance.
     */
    fun saveState() =
            Bundle().apply {
                putFloat("totalTransitionPercent", transitionPercent)
            }

    fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            restoredPercent = savedInstanceState.getFloat("totalTransitionPercent")
            transitionPercent = restoredPercent
            // Puts the view's alpha where the interrupted exit had left it.
            alpha = 1f - restoredPercent
        }
    }

    fun startExit(endAction: Runnable?) {
        this.endAction = endAction

        exitAnimator = animate()
                .alpha(0f)
                .setDuration((1000 * (1.0 - transitionPercent)).roundToLong())
                .setUpdateListener(progressListener)
                .setListener(exitEndListener)

        exitAnimator!!.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling triggers the cancel listeners, which detach themselves and so stop the loop
        // from rescheduling on a detached view.
        fadeOutAnimator?.cancel()
        fadeInAnimator?.cancel()
        slideAnimator?.cancel()

        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Each of the three loop steps lasts this long, so one full cycle takes 600 ms.
         */
        private const val SUB_ANIMATION_DURATION = 200L
    }
}
