// Stand-in for the Weex SDK: one rendered page. Events its components fire end here, where Weex
// would hand them to JS; they are kept in order and printed.
package com.taobao.weex;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;
    public final List<Map.Entry<String, Map<String, Object>>> firedEvents = new ArrayList<>();

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireEvent(String ref, String type, Map<String, Object> data) {
        firedEvents.add(new AbstractMap.SimpleEntry<>(type, data));
        System.out.println("event " + type + " from " + ref + ": " + data);
    }
}
