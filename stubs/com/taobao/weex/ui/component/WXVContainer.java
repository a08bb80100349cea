// Stand-in for the Weex SDK: the container component that Weex hands to a child as its parent.
package com.taobao.weex.ui.component;

public class WXVContainer {
}
