package co.bribetix.android.ohajiki.bookmark

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.a.a_2
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.touch.TouchCallback

class LongPressTouchCallback(private val adapter: ItemTouchAdapter) : TouchCallback(adapter) {

    override fun b(): Boolean {
        return true
    }

    override fun c(): Boolean {
        return true
    }

    override fun a(recyclerView: RecyclerView, viewHolder: RecyclerView.w): Int {
        return a_2.a_3.b(3, 16)
    }
}
