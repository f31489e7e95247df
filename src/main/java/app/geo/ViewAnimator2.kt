package app.geo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import theme.AnimRes

object ViewAnimator2 {

    enum class Side {
        Top,
        Bottom,
        Left,
        Right
    }

    /**
     * The radius shrinks from the view width to zero. At the end the view becomes INVISIBLE rather
     * than GONE, so it keeps its layout space.
     */
    private fun hideWithCircularReveal(view: View) {
        if (!view.isAttachedToWindow) return
        val anim = ViewAnimationUtils.createCircularReveal(
            view, view.width / 2, view.height / 2, view.width.toFloat(), 0f
        )
        anim.addListener(AnimatorHideListener(view))
        anim.start()
    }

    private fun showWithCircularReveal(view: View) {
        // A circular reveal cannot be created for a detached view, so nothing happens then. Any
        // other failure is reported rather than thrown.
        if (!view.isAttachedToWindow) return
        try {
            val anim = ViewAnimationUtils.createCircularReveal(
                view, view.width / 2, view.height / 2, 0f, maxOf(view.width, view.height).toFloat()
            )
            // The view is made visible before the reveal starts so the growing circle is drawn.
            view.visibility = View.VISIBLE
            anim.start()
        } catch (e: Exception) {
            Logger.report(e)
        }
    }

    fun hideCircular(v: View) {
        // A view that is not VISIBLE is left as it is, with no animation.
        if (v.visibility != View.VISIBLE) return
        hideWithCircularReveal(v)
    }

    fun showCircular(v: View) {
        if (v.visibility == View.VISIBLE) return
        showWithCircularReveal(v)
    }

    fun showWithFade(context: Context?, v: View) {
        if (context == null) return

        // An already visible view keeps its state and no fade is restarted.
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE
            return
        }

        val anim = AnimationUtils.loadAnimation(context, AnimRes.fadeIn)
        v.startAnimation(anim)
        // Visibility is set right after the fade starts, so the view appears through the animation
        // rather than before it.
        v.visibility = View.VISIBLE
    }

    /**
     * fade out and remove the given view from it's parent
     */
    fun fadeOutAndRemove(context: Context?, parent: ViewGroup, v: View) {
        // With no context the view stays attached and visible.
        if (context == null) return

        val anim = AnimationUtils.loadAnimation(context, AnimRes.fadeOut)
        // The view is removed from its parent only when the fade ends, through the listener.
        anim.setAnimationListener(FadeOutRemoveListener(v, parent))
        v.startAnimation(anim)
    }

    /**
     * Fade out the given view.
     *
     * @param context Context
     * @param v       view to fade out
     * @param l       listener to be informed when fading is done
     * @return `true` if fading out, `false` if not.
     */
    fun fadeOut(context: Context?, v: View?, l: ((Boolean) -> Unit)? = null): Boolean {
        if (context == null || v == null) return false

        // isShown is false when this view or any ancestor is not visible. Such a view is set to
        // GONE at once, and the callback is not called.
        if (!v.isShown) {
            v.visibility = View.GONE
            return false
        }

        val anim = AnimationUtils.loadAnimation(context, AnimRes.fadeOut)
        // The callback is called only from the animation end, and always with true.
        anim.setAnimationListener(FadeOutCallbackListener(v, l))
        v.startAnimation(anim)
        return true
    }

    /** Shows the view (if any) with a fade in. */
    fun show(context: Context, v: View?) {
        v?.let { showWithFade(context, it) }
    }

    /** Fades a shown view out, or a hidden one in; true when it is being hidden. */
    fun toggleVisibility(context: Context, v: View): Boolean {
        if (v.visibility == View.VISIBLE) {
            fadeOut(context, v)
            return true
        }
        showWithFade(context, v)
        return false
    }

    fun loadAnimation(ctx: Context, resId: Int): Animation {
        return AnimationUtils.loadAnimation(ctx, resId)
    }

    /**
     * Slide in the view at the given side.
     *
     * @param ctx         Context
     * @param v           the view
     * @param side side to slide in at.
     */
    fun slideIn(ctx: Context, v: View, side: Side) {
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE
            return
        }

        val resId = when (side) {
            Side.Left -> AnimRes.slideInLeft
            Side.Right -> AnimRes.slideInRight
            Side.Top -> AnimRes.slideInTop
            Side.Bottom -> AnimRes.slideInBottom
        }

        val anim = AnimationUtils.loadAnimation(ctx, resId)
        v.startAnimation(anim)
        v.visibility = View.VISIBLE
    }

    /**
     * Sliding out the view in the given direction.
     *
     * @param ctx   Context
     * @param v     the view to slide out
     * @param side side to slide out at.
     */
    fun slideOut(ctx: Context, v: View, side: Side) {
        // A view that is not on screen is set to GONE at once, with no animation.
        if (!v.isShown) {
            v.visibility = View.GONE
            return
        }

        val resId = when (side) {
            Side.Left -> AnimRes.slideOutLeft
            Side.Right -> AnimRes.slideOutRight
            Side.Top -> AnimRes.slideOutTop
            Side.Bottom -> AnimRes.slideOutBottom
        }
        val anim = AnimationUtils.loadAnimation(ctx, resId)
        anim.setAnimationListener(HideOnEndListener(v))
        v.startAnimation(anim)
    }

    /**
     * The view is set to GONE first, then removed from the parent.
     */
    private class FadeOutRemoveListener(private val view: View, private val parent: ViewGroup) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
            parent.removeView(view)
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }

    private class FadeOutCallbackListener(
        private val view: View, private val callback: ((Boolean) -> Unit)?
    ) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
            callback?.invoke(true)
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }

    private class HideOnEndListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }

    /**
     * The view ends INVISIBLE, unlike the fade and slide listeners, which use GONE.
     */
    private class AnimatorHideListener(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            view.visibility = View.INVISIBLE
        }
    }
}
