// Stand-in for the view properties Kotlin Android Extensions generates for fragment_search.xml, which
// SearchFragment reads (import kotlinx.android.synthetic.main.fragment_search.*).
package kotlinx.android.synthetic.main.fragment_search

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R

val Fragment.wrapper: RelativeLayout get() = view!!.findViewById(R.id.wrapper)
val Fragment.rv: FrameLayout get() = view!!.findViewById(R.id.rv)
val Fragment.searchView: SearchView get() = view!!.findViewById(R.id.searchView)
val Fragment.suggestionView: RecyclerView get() = view!!.findViewById(R.id.suggestionView)
