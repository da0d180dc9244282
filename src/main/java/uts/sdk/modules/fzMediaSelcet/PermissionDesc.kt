/*
 * Supplies the picture selector's two permission callbacks. While a permission is being requested,
 * the description listener adds a white-on-translucent-black TextView to the fragment's root view,
 * tagged so that a repeated call adds no second banner and onDismiss can find and remove it. The
 * banner text depends on whether the request includes the camera. The denied listener shows a long
 * toast and then reports false through the supplied callback.
 */
package uts.sdk.modules.fzMediaSelcet

import android.Manifest
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.luck.picture.lib.interfaces.OnCallbackListener
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener
import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener

/**
 * 权限说明：系统弹窗申请权限时在页面顶部显示用途说明，被拒绝时提示用户。
 */
class PermissionDesc {

    fun getPermissionDescriptionListener(): OnPermissionDescriptionListener {
        return object : OnPermissionDescriptionListener {
            override fun onPermissionDescription(fragment: Fragment, permissionArray: Array<String>) {
                // Gives up when the fragment has no view yet or its root is not a ViewGroup, since
                // the banner can only be added to a container.
                val root = fragment.view as? ViewGroup ?: return
                if (root.findViewWithTag<View>(TAG) != null) {
                    return
                }
                val density = root.resources.displayMetrics.density
                // 12 dp in pixels: at density 2.0 the padding is 24 px on every side.
                val pad = (12 * density).toInt()
                val textView = TextView(root.context)
                textView.tag = TAG
                textView.text = describe(permissionArray)
                textView.setTextColor(Color.WHITE)
                textView.setBackgroundColor(Color.parseColor("#CC000000"))
                textView.setPadding(pad, pad, pad, pad)
                root.addView(textView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

            override fun onDismiss(fragment: Fragment) {
                val root = fragment.view as? ViewGroup ?: return
                val textView = root.findViewWithTag<View>(TAG)
                if (textView != null) {
                    root.removeView(textView)
                }
            }
        }
    }

    fun getPermissionDeniedListener(): OnPermissionDeniedListener {
        return object : OnPermissionDeniedListener {
            override fun onDenied(fragment: Fragment, permissionArray: Array<String>, requestCode: Int, call: OnCallbackListener<Boolean>) {
                // A detached fragment has no context, so the toast is skipped, but the callback
                // below still runs.
                val context = fragment.context
                if (context != null) {
                    Toast.makeText(context, "权限被拒绝，请在系统设置中开启后重试", Toast.LENGTH_LONG).show()
                }
                //告诉选择器权限未获得
                call.onCall(false)
            }
        }
    }

    /**
     * Any array that contains CAMERA gets the camera text, even when storage permissions are
     * requested with it; every other array, including an empty one, gets the storage text.
     */
    private fun describe(permissionArray: Array<String>): String {
        return if (permissionArray.contains(Manifest.permission.CAMERA)) {
            "相机权限说明：用于拍摄照片或视频"
        } else {
            "存储权限说明：用于读取相册中的图片和视频"
        }
    }

    companion object {
        private const val TAG = "PermissionDescView"
    }
}
