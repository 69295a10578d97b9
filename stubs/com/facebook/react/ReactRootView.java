// Stand-in for React Native's ReactRootView: an empty FrameLayout; startReactApplication starts
// the instance manager (creating its context and native modules). Nothing is rendered.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {
        // moduleName and initialProperties are ignored.
        manager.start();
    }
}
