// Stand-in for the uni-app x UTS runtime's array: only the members this project calls.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    /** Appends the items and returns the new length, like JS Array.push. */
    fun push(vararg items: E): Int {
        for (item in items) {
            add(item)
        }
        return size
    }

    companion object {
        @JvmStatic
        fun <E> fromNative(list: List<E>): UTSArray<E> {
            val result = UTSArray<E>()
            result.addAll(list)
            return result
        }
    }
}
