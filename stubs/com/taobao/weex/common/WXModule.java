// Stand-in for the uni-app host (its Weex runtime): no registry serves it. The host sets
// mWXSDKInstance on each module it creates.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
