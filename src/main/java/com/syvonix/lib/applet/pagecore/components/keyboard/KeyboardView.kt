/*
 * Shows a numeric on-screen keyboard that edits whatever EditText is assigned to it, instead of
 * the system input method. Each key's tag holds either a character code, which is inserted over
 * the current selection, or -1 for delete, and holding the delete key repeats it on a timer.
 * showKeyboard hides the system input method, stops it from opening on focus, focuses the edit
 * text and reports the keyboard height to keyboardHeightObserver. hideKeyboard reports a height of
 * zero.
 */
package com.syvonix.lib.applet.pagecore.components.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.pagecore.KeyboardHeightObserver
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import kotlin.math.sqrt

@SuppressLint("ClickableViewAccessibility")
internal class KeyboardView(context: Context) : FrameLayout(context) {
    var keyboardHeightObserver: KeyboardHeightObserver? = null

    var editText: EditText? = null


    init {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.fin_applet_layout_id_keyboard, this)

        val myKeyboard = findViewById<LinearLayout>(R.id.keyboard)
        // Made clickable so touches between keys are consumed by the keyboard instead of reaching
        // views beneath it.
        myKeyboard.isClickable = true
        val ivClose = findViewById<ImageView>(R.id.ivClose)
        ivClose.setOnClickListener {
            hideKeyboard()
        }

        listOf<View>(
            findViewById(R.id.b1) as TextView,
            findViewById(R.id.b2) as TextView,
            findViewById(R.id.b3) as TextView,
            findViewById(R.id.b4) as TextView,
            findViewById(R.id.b5) as TextView,
            findViewById(R.id.b6) as TextView,
            findViewById(R.id.b7) as TextView,
            findViewById(R.id.b8) as TextView,
            findViewById(R.id.b9) as TextView,
            findViewById(R.id.b0) as TextView,
            findViewById(R.id.bX) as TextView,
            findViewById(R.id.bdel) as ImageView
        ).forEach {
            it.setOnClickListener { v ->
                val code = v.tag.toString().toInt()
                if (code == -1){
                    sendKeyEvent(KeyEvent.KEYCODE_DEL, 0)
                }else{
                    inputCharacter(code)
                }
            }
        }

        val bDel = findViewById<ImageView>(R.id.bdel)
        bDel.setOnTouchListener(DeleteTouchListener())
    }

    // Repeats the delete key while the delete button is held down
    private inner class DeleteTouchListener : OnTouchListener {
        private var timer: Timer? = null
        private var isTouching = false
        private var touchDownX = 0f
        private var touchDownY = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val cancelTask = {
                touchDownX = 0f
                touchDownY = 0f
                isTouching = false
                timer?.cancel()
                timer = null
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y
                    timer = Timer()
                    // The first repeat fires 500 ms after the press, then every 150 ms; holding
                    // for 1.1 s gives repeats at 500, 650, 800, 950 and 1100 ms.
                    timer?.schedule(RepeatDeleteTask(v), 500, 150)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moving more than 15 pixels from the press point stops the repeat; a move of
                    // 9 across and 12 down is exactly 15 and keeps it going.
                    if (sqrt((event.x.minus(touchDownX)).toDouble().pow(2.0) + (event.y.minus(touchDownY)).toDouble().pow(2.0)).toFloat() > 15) {
                        cancelTask()
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    cancelTask()
                }
            }
            // Returning false lets the button's normal click handling run too, so a short tap
            // still deletes once through the click listener.
            return false
        }

        private inner class RepeatDeleteTask(private val v: View) : TimerTask() {
            override fun run() {
                // The timer runs on a background thread, so the key event is posted to the view's
                // UI thread.
                v.post {
                    sendKeyEvent(KeyEvent.KEYCODE_DEL, 0)
                }
            }
        }
    }

    private fun disableSoftInput(editText: EditText) {
        try {
            val cls = EditText::class.java
            // Looked up by reflection at runtime; if the lookup or the call throws, the edit text
            // falls back to the TYPE_NULL input type.
            val setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", Boolean::class.javaPrimitiveType)
            setShowSoftInputOnFocus.isAccessible = true
            setShowSoftInputOnFocus.invoke(editText, false)
        } catch (e: Exception) {
            editText.inputType = InputType.TYPE_NULL
        }
    }

    private fun inputCharacter(keyCode: Int) {
        editText?.run {
            // Min and max handle a selection made backwards; with no selection both are the
            // cursor, so the character is inserted there.
            val start = minOf(this.selectionStart, this.selectionEnd)
            val end = maxOf(this.selectionStart, this.selectionEnd)
            text?.replace(start, end, keyCode.toChar().toString())
        }
    }

    /**
     * Only the bX key changes. "digit" and "idcard" label it and set a tag that toChar() turns
     * back into that label, "number" blanks and disables it, and any other value leaves it as it
     * was.
     */
    fun setKeyboardType(type: String){
        when (type){
            "digit" -> {
                val textView = findViewById<TextView>(R.id.bX)
                textView.text = "."
                textView.tag = "46"
                textView.isEnabled = true
            }

            "idcard" -> {
                val textView = findViewById<TextView>(R.id.bX)
                textView.text = "X"
                textView.tag = "88"
                textView.isEnabled = true
            }

            "number" -> {
                val textView = findViewById<TextView>(R.id.bX)
                textView.text = ""
                textView.isEnabled = false
            }
        }
    }

    private fun sendKeyEvent(keyCode: Int, keyEventCode: Int) {
        editText?.run {
            // Delete is skipped on empty text; action 0 is KeyEvent.ACTION_DOWN, passed straight
            // to onKeyDown.
            if (text.isNotEmpty()) {
                onKeyDown(keyCode, KeyEvent(keyEventCode, keyCode))
            }
        }
    }

    fun showKeyboard() {
        editText?.let { hideSystemInputMethod(it) }
        editText?.let { disableSoftInput(it) }
        editText?.isFocusable = true
        editText?.isFocusableInTouchMode = true
        editText?.requestFocus()
        // The keyboard shows only if focus was actually gained. The height report is posted so
        // that it is read after the newly visible view has been laid out, because before layout
        // its height can still be 0.
        if (editText?.hasFocus() == true){
            visibility = View.VISIBLE
            post {
                keyboardHeightObserver?.onKeyboardHeightChanged(getKeyboardHeight(), 0, true)
            }
        }
    }

    fun hideKeyboard() {
        // The visibility check means a repeated hide sends no second zero-height report.
        if (visibility == View.VISIBLE){
            visibility = View.GONE
            keyboardHeightObserver?.onKeyboardHeightChanged(0, 0, false)
        }
    }

    fun getKeyboardHeight(): Int {
        val myKeyboard = findViewById<LinearLayout>(R.id.keyboard)
        return myKeyboard.height
    }

    fun hideSystemInputMethod(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
