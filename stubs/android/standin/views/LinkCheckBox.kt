// Stand-in for the splash screen's agreement check box with links (no served library gives it): a
// CheckBox whose text carries links (<a href> in its string); tapping a link reports its URL to the
// listener instead of ticking the box.
package standin.views

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox

class LinkCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatCheckBox(context, attrs) {

    private var linkClicked = false

    fun setOnLinkClickListener(listener: (String) -> Unit) {
        val linked = SpannableString(text)
        for (span in linked.getSpans(0, linked.length, URLSpan::class.java)) {
            val start = linked.getSpanStart(span)
            val end = linked.getSpanEnd(span)
            linked.removeSpan(span)
            linked.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    linkClicked = true
                    listener(span.url)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text = linked
        movementMethod = LinkMovementMethod.getInstance()
    }

    // The click that follows a tap on a link doesn't tick the box.
    override fun toggle() {
        if (linkClicked) linkClicked = false else super.toggle()
    }
}
