// Stand-in for the weex host's page instance: only the members this project calls.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;
    private final String bundleUrl;

    public WXSDKInstance(Context context, String bundleUrl) {
        this.context = context;
        this.bundleUrl = bundleUrl;
    }

    public Context getContext() {
        return context;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }
}
