// Stand-in for the Weex SDK: the base of a Weex module that Weex destroys with its page.
package com.taobao.weex;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        /** Set by Weex when it makes the module for a page. */
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
