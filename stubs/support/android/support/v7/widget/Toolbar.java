// Stand-in for the support library's v7 Toolbar: a bar that holds the action bar's custom view.
package android.support.v7.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class Toolbar extends FrameLayout {

    public Toolbar(Context context) {
        super(context);
    }

    public void setContentInsetsAbsolute(int contentInsetLeft, int contentInsetRight) {
        // This sets padding, which the support Toolbar keeps apart from its content insets.
        setPadding(contentInsetLeft, getPaddingTop(), contentInsetRight, getPaddingBottom());
    }
}
