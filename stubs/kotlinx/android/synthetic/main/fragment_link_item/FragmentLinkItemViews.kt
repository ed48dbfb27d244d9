// Stand-in for the view properties Kotlin Android Extensions generates for fragment_link_item.xml, which
// LinkItemFragment reads (import kotlinx.android.synthetic.main.fragment_link_item.*).
package kotlinx.android.synthetic.main.fragment_link_item

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R

val Fragment.wrapper: RelativeLayout get() = view!!.findViewById(R.id.wrapper)
val Fragment.rv: RecyclerView get() = view!!.findViewById(R.id.rv)
