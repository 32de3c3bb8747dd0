package co.quarofen.scannerapp.animation

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import java.lang.ref.WeakReference

/**
 * Repeats a small property animation on a view, to draw the eye to it, until it is stopped by the same key.
 */
object NudgeAnimator {
    private val animators = HashMap<String, ObjectAnimator>()

    fun start(key: String, view: WeakReference<View>, propertyName: String, vararg values: Float) {
        val target = view.get() ?: return
        stop(key, view)
        animators[key] = ObjectAnimator.ofFloat(target, propertyName, *values).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun stop(key: String, view: WeakReference<View>) {
        animators.remove(key)?.cancel()
    }
}
