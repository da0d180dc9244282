// Stand-in for the weex host's module base class: only the members this project calls.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /** Set by the host before it calls any module method. */
    public WXSDKInstance mWXSDKInstance;

    /** The host forwards its activity results here; modules override it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
