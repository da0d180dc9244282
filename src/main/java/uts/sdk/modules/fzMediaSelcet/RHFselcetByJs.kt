/*
 * Lets a JS-side UTSCallback drive getPicture by wrapping it as a Kotlin function.
 */
package uts.sdk.modules.fzMediaSelcet

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

 open class RHFselcetByJs:RHFselcet() {
  companion object {
    fun getPictureByJs(options :UTSJSONObject,callback: UTSCallback){
        // The wrapper is built once and cached in fnJS, so later calls with the same callback
        // reuse it.
        if (callback.fnJS == null) {
            val fn: (res: UTSJSONObject) -> Unit = { res: UTSJSONObject ->
                callback.invoke(res)
            }
            callback.fnJS = fn
        }
        RHFselcet.getPicture(options,callback.fnJS as (res:  UTSJSONObject) -> Unit);
     
    }
  }
}
