// Stand-in for uni-app's app hook interface: uni-app calls onCreate on each registered hook at app start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
