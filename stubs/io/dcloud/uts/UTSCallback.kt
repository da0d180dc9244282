// Stand-in for the uni-app x UTS runtime's JS callback: only the members this project calls.
package io.dcloud.uts

abstract class UTSCallback {
    /** Free slot where a module may cache a native wrapper of this callback. */
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
