/*
 * Maps the bottom bar's tab ids to sections of the main activity and asks it to open the chosen
 * section each time a tab is selected.
 */
package app.util.ui;

import com.roughike.bottombar.OnTabSelectListener;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.MainActivity;

/**
 * Bottom bar tab → main screen section.
 */
public class TabSelectListener implements OnTabSelectListener {
    public MainActivity activity;

    public TabSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(int tabId) {
        // Any id not listed falls back to SECTION_MAIN, so a tab added to the bar without a case
        // here opens the main section.
        MainActivity.Section section;
        switch (tabId) {
            case R.id.tab_tv: section = MainActivity.Section.SECTION_TV; break;
            case R.id.tab_radio: section = MainActivity.Section.SECTION_RADIO; break;
            case R.id.tab_webcam: section = MainActivity.Section.SECTION_WEBCAM; break;
            case R.id.tab_ziarat: section = MainActivity.Section.SECTION_ZIARAT; break;
            case R.id.tab_genres: section = MainActivity.Section.SECTION_GENRES; break;
            case R.id.tab_categories: section = MainActivity.Section.SECTION_CATS; break;
            case R.id.tab_persons: section = MainActivity.Section.SECTION_PERSONS; break;
            case R.id.tab_bookmarks: section = MainActivity.Section.SECTION_BOOKMARKS; break;
            default: section = MainActivity.Section.SECTION_MAIN;
        }
        // The static helper gets the activity stored at construction; nothing here checks whether
        // that section is already shown.
        MainActivity.openSection(activity, section);
    }
}
