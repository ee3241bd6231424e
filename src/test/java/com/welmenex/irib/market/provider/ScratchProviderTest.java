package com.welmenex.irib.market.provider;

import com.google.android.material.appbar.AppBarLayout;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchProviderTest extends AppTestBase {
    @Test
    public void scroll() {
        ProviderActivity a = org.robolectric.Robolectric.buildActivity(ProviderActivity.class).create().get();
        AppBarLayout bar = a.findViewById(R.id.appbar);
        System.out.println("DBG created range=" + bar.getTotalScrollRange() + " icon=" + ProviderActivityTest.icon(a));
        bar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (l, o) -> System.out.println("DBG early offset " + o + " range=" + l.getTotalScrollRange() + " icon=" + ProviderActivityTest.icon(a)+ " hidden=" + a.infoButton.isHidden()));
        org.robolectric.Robolectric.buildActivity(ProviderActivity.class);
        waitUntil(() -> ProviderActivityTest.icon(a) != 0);
        System.out.println("DBG loaded range=" + bar.getTotalScrollRange() + " hidden=" + a.infoButton.isHidden());
        System.out.println("DBG range=" + bar.getTotalScrollRange() + " h=" + bar.getHeight() + " top=" + bar.getTop() + " hidden=" + a.infoButton.isHidden());
        bar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (l, o) -> System.out.println("DBG offset " + o));
        bar.setExpanded(false, false);
        idle(300);
        System.out.println("DBG after top=" + bar.getTop() + " hidden=" + a.infoButton.isHidden() + " av=" + a.avatarImage.getVisibility());
        bar.requestLayout(); idle(300);
        System.out.println("DBG after2 top=" + bar.getTop() + " hidden=" + a.infoButton.isHidden() + " av=" + a.avatarImage.getVisibility());
    }
}
