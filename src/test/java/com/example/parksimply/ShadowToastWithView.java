package com.example.parksimply;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android gives a makeText toast a layout with its TextView first for apps targeting API 29 or
 * lower (this one targets 28), and the app's message toasts style that view; Robolectric's has none.
 */
@Implements(Toast.class)
public class ShadowToastWithView extends ShadowToast {
    private View view;

    @Implementation
    protected View getView() {
        if (view == null) {
            LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
            layout.addView(new TextView(RuntimeEnvironment.getApplication()));
            view = layout;
        }
        return view;
    }
}
