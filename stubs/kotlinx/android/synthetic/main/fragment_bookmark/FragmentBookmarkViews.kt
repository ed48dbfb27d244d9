// Stand-in for the view properties Kotlin Android Extensions generates for fragment_bookmark.xml, which
// BookmarkFragment reads (import kotlinx.android.synthetic.main.fragment_bookmark.*).
package kotlinx.android.synthetic.main.fragment_bookmark

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.bribetix.android.ohajiki.R

/**
 * Each read looks the view up again and throws without a view; Kotlin Android Extensions caches
 * and gives null.
 */
val Fragment.wrapper: View get() = view!!.findViewById(R.id.wrapper)
val Fragment.rv: RecyclerView get() = view!!.findViewById(R.id.rv)
val Fragment.toolbar: LinearLayout get() = view!!.findViewById(R.id.toolbar)
val Fragment.buttonAdd: TextView get() = view!!.findViewById(R.id.buttonAdd)
val Fragment.buttonAddFolder: TextView get() = view!!.findViewById(R.id.buttonAddFolder)
val Fragment.buttonEdit: TextView get() = view!!.findViewById(R.id.buttonEdit)
