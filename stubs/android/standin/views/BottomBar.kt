// Stand-in for the dashboard's bottom navigation bar (no served library gives it): a horizontal bar
// whose child views, in layout order, are its items. Tapping item i marks it active and calls
// onItemSelected(i); the active item is selected and fully opaque, the others half transparent.
package standin.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class BottomBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    var onItemSelected: (Int) -> Unit = {}

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (i in 0 until childCount) {
            getChildAt(i).setOnClickListener {
                setActiveItem(i)
                onItemSelected(i)
            }
        }
    }

    fun setActiveItem(index: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == index
            getChildAt(i).alpha = if (i == index) 1f else 0.5f
        }
    }
}
