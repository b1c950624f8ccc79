/*
 * Replaces the check box's button with a state selector drawable. The init block runs after the
 * superclass constructor, so it also overrides any button set in XML.
 */
package com.seltalia.wisdomclean.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import com.seltalia.wisdomclean.R

/** A check box drawn as a round mark: grey ring when off, green dot when on. */
class RoundCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatCheckBox(context, attrs) {
    init {
        setButtonDrawable(R.drawable.round_check_selector)
    }
}
