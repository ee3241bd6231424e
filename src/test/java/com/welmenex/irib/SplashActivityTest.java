package com.welmenex.irib;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.provider.ProviderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

    /** F3: the init reply arrives from the server and the splash opens the provider home and finishes. */
    @Test
    public void initReplyOpensProviderHome() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        waitUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProviderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isLaunched);
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_error).getVisibility());
    }
}
