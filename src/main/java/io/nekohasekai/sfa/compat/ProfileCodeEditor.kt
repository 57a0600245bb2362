/*
 * Wraps a platform EditText as a monospaced, top-aligned, horizontally scrolling editor for
 * configuration text. Callers set and read the text as plain strings, register one callback that
 * runs after every edit, and apply a color set. release() drops the callback.
 */
package io.nekohasekai.sfa.compat

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText

enum class CodeEditorSyntax { JSON, GHOSTTY_CONFIG }

class ProfileEditorColors(
    val background: Int,
    val text: Int,
    val lineNumber: Int,
    val lineNumberBackground: Int,
    val selection: Int,
    val currentLine: Int,
    val cursor: Int,
    val matchedBracket: Int,
    val comment: Int,
    val keyword: Int,
    val string: Int,
    val number: Int,
    val operator: Int,
)

/** A plain editable text view for configuration files. */
class ProfileCodeEditor(context: Context, val syntax: CodeEditorSyntax) {
    val view = EditText(context).apply {
        typeface = Typeface.MONOSPACE
        gravity = Gravity.TOP or Gravity.START
        setHorizontallyScrolling(true)
    }
    /**
     * Only one listener is held at a time; setOnTextChanged replaces any earlier one.
     */
    private var onTextChanged: (() -> Unit)? = null

    init {
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The watcher sees every change to the buffer, so this also fires after setText.
            override fun afterTextChanged(s: Editable?) { onTextChanged?.invoke() }
        })
    }

    fun setText(text: String) = view.setText(text)

    fun getText(): String = view.text.toString()

    fun setOnTextChanged(listener: () -> Unit) { onTextChanged = listener }

    fun applyColors(colors: ProfileEditorColors) {
        view.setBackgroundColor(colors.background)
        view.setTextColor(colors.text)
        view.highlightColor = colors.selection
    }

    /**
     * After release, later edits no longer reach the old callback, although the watcher itself
     * stays attached to the view.
     */
    fun release() { onTextChanged = null }
}
