package com.solralio.observe.autofill

import com.solralio.observe.internal.autofill.AutofillEngine

/**
 * Observes one form field of an operation: report each change of its value, and announce a fill
 * that the app itself is about to make.
 */
class FieldObserver internal constructor(
    private val engine: AutofillEngine,
    private val fieldType: String,
) {
    /** The field's value changed from [previousLength] to [newLength] characters; [paste] when pasted. */
    fun valueChanged(previousLength: Int, newLength: Int, paste: Boolean = false) {
        // Only the lengths and the paste flag reach the engine, never the field's text.
        engine.fieldChanged(fieldType, previousLength, newLength, paste)
    }

    /** The app is filling the field on behalf of [actor]; a bulk change within a second is its fill. */
    fun applicationFill(actor: String) {
        // The fill is announced under this field's type, with [actor] as given.
        engine.applicationFill(fieldType, actor)
    }
}
