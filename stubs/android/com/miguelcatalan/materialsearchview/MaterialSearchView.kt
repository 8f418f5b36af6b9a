// Stand-in for MaterialSearchView (com.miguelcatalan.materialsearchview, not served here): a search
// field that stays hidden until its menu item is tapped, then reports each change of the typed text
// and each search-key press to its OnQueryTextListener. Closing it hides it and clears the text.
package com.miguelcatalan.materialsearchview

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

class MaterialSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String?): Boolean
        fun onQueryTextChange(newText: String?): Boolean
    }

    private val searchText = EditText(context)
    private var listener: OnQueryTextListener? = null

    var isSearchOpen = false
        private set

    init {
        searchText.hint = "Search"
        searchText.setSingleLine()
        searchText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                listener?.onQueryTextChange(s?.toString())
            }
        })
        searchText.setOnEditorActionListener { _, _, _ ->
            listener?.onQueryTextSubmit(searchText.text.toString())
            true
        }
        addView(searchText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        visibility = GONE
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener) {
        this.listener = listener
    }

    /** Tapping the item opens the search field. */
    fun setMenuItem(item: MenuItem?) {
        item?.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    fun showSearch() {
        visibility = VISIBLE
        isSearchOpen = true
        searchText.requestFocus()
    }

    fun closeSearch() {
        searchText.setText("")
        visibility = GONE
        isSearchOpen = false
    }
}
