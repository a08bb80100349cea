// Stand-in for the Weex SDK: what Weex knows of a component node when it makes the component.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    public final String mRef;

    public BasicComponentData(String ref) {
        mRef = ref;
    }
}
