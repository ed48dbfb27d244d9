// Stand-in for the view properties Kotlin Android Extensions generates for fragment_history.xml, which
// HistoryFragment reads (import kotlinx.android.synthetic.main.fragment_history.*).
package kotlinx.android.synthetic.main.fragment_history

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.view.CircleFontIconView

val Fragment.wrapper: View get() = view!!.findViewById(R.id.wrapper)
val Fragment.rv: RecyclerView get() = view!!.findViewById(R.id.rv)
val Fragment.buttonDelete: CircleFontIconView get() = view!!.findViewById(R.id.buttonDelete)
