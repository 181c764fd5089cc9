/*
 * Device stand-in for the Flic button and its SDK, which no registry serves: the buttons in range are a
 * list that a run fills, a scan pairs the first of them, and a run presses a paired button by calling
 * click, doubleClick or hold on it.
 */
package flicbutton

class FlicButton(val address: String) {
    enum class Press { CLICK, DOUBLE_CLICK, HOLD }

    var listener: ((Press) -> Unit)? = null

    fun click() = listener?.invoke(Press.CLICK)
    fun doubleClick() = listener?.invoke(Press.DOUBLE_CLICK)
    fun hold() = listener?.invoke(Press.HOLD)
}

object FlicButtons {
    /** Buttons that are switched on and in range. */
    val inRange = mutableListOf<FlicButton>()

    /** Pairs the first button in range, or answers null when there is none. */
    fun scan(callback: (FlicButton?) -> Unit) = callback(inRange.firstOrNull())

    /** Unpairs button: it reports no more presses. */
    fun forget(button: FlicButton) {
        button.listener = null
    }
}
