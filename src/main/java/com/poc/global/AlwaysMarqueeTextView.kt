/*
 * A text view that always reports itself as focused and selected, so marquee-ellipsized text keeps
 * scrolling without real focus.
 */
package com.poc.global

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class AlwaysMarqueeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun isFocused(): Boolean = true
    override fun isSelected(): Boolean = true
}
