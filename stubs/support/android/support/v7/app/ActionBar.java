// Stand-in for the support library's ActionBar: hands each call on to the framework action bar and
// sets the custom view inside a support Toolbar, as the real one does.
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

public class ActionBar {

    private final android.app.ActionBar bar;
    private final Toolbar toolbar;
    private View customView;

    ActionBar(Context context, android.app.ActionBar bar) {
        this.bar = bar;
        this.toolbar = new Toolbar(context);
    }

    public void setDisplayShowHomeEnabled(boolean show) {
        bar.setDisplayShowHomeEnabled(show);
    }

    public void setDisplayShowTitleEnabled(boolean show) {
        bar.setDisplayShowTitleEnabled(show);
    }

    public void setDisplayShowCustomEnabled(boolean show) {
        bar.setDisplayShowCustomEnabled(show);
    }

    public void setBackgroundDrawable(Drawable d) {
        bar.setBackgroundDrawable(d);
    }

    public void setCustomView(View view) {
        toolbar.removeAllViews();
        toolbar.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        customView = view;
        bar.setCustomView(toolbar);
    }

    public View getCustomView() {
        return customView;
    }
}
