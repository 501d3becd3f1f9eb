// Stand-in for io.ghyeok:stickyswitch: a plain clickable switch.
package io.ghyeok.stickyswitch.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

class StickySwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs)
