// Stand-in for the support library's ActionBarDrawerToggle: ties a DrawerLayout to the action bar.
// The stand-in DrawerLayout never opens, so the callbacks have nothing to do.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class ActionBarDrawerToggle {

    /**
     * Every argument is dropped, so nothing is tied to the action bar.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
    }

    public void onDrawerClosed(View drawerView) {
    }

    public void onDrawerOpened(View drawerView) {
    }
}
