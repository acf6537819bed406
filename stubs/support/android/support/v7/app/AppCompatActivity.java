// Stand-in for the support library's AppCompatActivity (no registry serves it): r7's FragmentActivity
// with a support ActionBar over the framework action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null)
            supportActionBar = new ActionBar(this, getActionBar());
        return supportActionBar;
    }
}
