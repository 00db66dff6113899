package keyboard

import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Watches the keyboard through the window insets of the window's decor view: [onShown] gets the
 * keyboard height and the height left visible above it, [onHidden] runs once when it goes.
 * The insets are handed on, so listeners further down the view tree still get them.
 */
class KeyboardUtil(
    private val window: Window,
    private val onShown: (keyboardHeight: Int, visibleHeight: Int) -> Unit,
    private val onHidden: () -> Unit
) {
    private var isKeyboardShown = false

    private val lifecycleEventObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) stop()
    }

    fun start() {
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                val keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                isKeyboardShown = true
                onShown(keyboardHeight, view.height - keyboardHeight)
            } else if (isKeyboardShown) {
                isKeyboardShown = false
                onHidden()
            }
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }

    fun stop() {
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView, null)
        isKeyboardShown = false
    }

    fun getLifecycleEventObserver(): LifecycleEventObserver = lifecycleEventObserver
}
