// Stand-in for the uni-app host (its Weex runtime): hands a result back to the JS caller.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
