// Stand-in for the weex host's callback into JS: only the members this project calls.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Delivers data to JS; the callback is then released. */
    void invoke(Object data);

    /** Delivers data to JS and keeps the callback for further calls. */
    void invokeAndKeepAlive(Object data);
}
