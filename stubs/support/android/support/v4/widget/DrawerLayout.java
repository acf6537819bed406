// Stand-in for the support library's DrawerLayout: the layout that holds the chat screen; it has no
// drawer here, as the chat screen adds none.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    /**
     * Only the inflation constructor is present, and the children stack as in a FrameLayout.
     */
    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
