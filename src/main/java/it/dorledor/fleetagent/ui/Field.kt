/*
 * Binds one labelled input row found under a root view: init wires the label, hint and helper
 * text, and errors swap the support line between a message and the helper. The activated flag
 * marks the error state, so the text watcher clears an error on the first edit after showError.
 */
package it.dorledor.fleetagent.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import it.dorledor.fleetagent.R

class Field(root: View, labelId: Int, hintId: Int, private val helperId: Int) {
    val input: EditText = root.findViewById(R.id.field_input)
    private val label: TextView = root.findViewById(R.id.field_label)
    private val support: TextView = root.findViewById(R.id.field_support)
    private val errorIcon: ImageView = root.findViewById(R.id.field_error_icon)

    init {
        // A fresh id keeps labelFor pointing at this input even when several fields share the same
        // layout ids.
        input.id = View.generateViewId()
        label.setText(labelId)
        label.labelFor = input.id
        input.setHint(hintId)
        clearError()
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { if (input.isActivated) clearError() }
        })
    }

    val text: String get() = input.text.toString()

    fun showError(message: String) {
        input.isActivated = true
        // Drops the platform error popup so the message shows only on the support line.
        input.error = null
        errorIcon.visibility = View.VISIBLE
        support.text = message
        support.setTextColor(support.context.getColor(R.color.on_danger_container))
        input.announceForAccessibility(message)
    }

    fun clearError() {
        input.isActivated = false
        errorIcon.visibility = View.GONE
        support.setText(helperId)
        support.setTextColor(support.context.getColor(R.color.text_tertiary))
    }
}
