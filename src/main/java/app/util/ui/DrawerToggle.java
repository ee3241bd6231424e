/*
 * Extends the standard action-bar drawer toggle so that each time the drawer finishes opening, the
 * main activity refills the drawer's profile header view.
 */
package app.util.ui;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welmenex.irib.MainActivity;

/**
 * Drawer toggle of the main screen. Opening the drawer refreshes the profile header.
 */
public class DrawerToggle extends ActionBarDrawerToggle {
    public MainActivity mainActivity;
    public View header;

    public DrawerToggle(Activity activity, MainActivity mainActivity, DrawerLayout drawerLayout, Toolbar toolbar,
                        int openRes, int closeRes, View header) {
        super(activity, drawerLayout, toolbar, openRes, closeRes);
        this.mainActivity = mainActivity;
        this.header = header;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The base call moves the toggle icon to its open state first; the header is then refilled
        // on every open, not only the first.
        super.onDrawerOpened(drawerView);
        //show profile
        mainActivity.initProfile(header);
    }
}
