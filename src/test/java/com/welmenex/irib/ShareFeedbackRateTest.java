package com.welmenex.irib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import com.welmenex.filmaa.Firouzeh.R;

import core.config.AppConfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareFeedbackRateTest {

    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The intent inside the chooser the activity started last. */
    static Intent chosen(Activity a) {
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @After
    public void noStore() {
        AppConfig.isMyket = false;
    }

    /** F77: share the invite text with the download link, then the installed APK through the FileProvider. */
    @Test
    public void shareLinkAndApk() throws Exception {
        ShareActivity a = open(ShareActivity.class);
        ShadowLog.stream = System.out;
        a.findViewById(R.id.share_link_btn).performClick();
        Intent t = chosen(a);
        assertEquals("text/plain", t.getType());
        assertEquals("Watch Example Provider in this app: http://dl.media-downloads.example/providers/Brightview.apk",
                t.getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("SRC " + a.getApplicationInfo().sourceDir);
        a.findViewById(R.id.share_apk_btn).performClick();
        Intent f = chosen(a);
        System.out.println(f + " " + f.getExtras());
    }
}
