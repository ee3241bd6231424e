package app.account.ui;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.profile.ui.ProfileTabFragment;
import app.util.ui.UiUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.profile.ProfileActivity;
import stubs.server.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionListFragmentTest extends AppTestBase {
    static TransactionListFragment open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.startLogin(caller, ResumeAction.POR_SHOW_PROFILE);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ProfileFragment p = (ProfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> p.userInfo != null);
        ((ViewPager) p.rootView.findViewById(R.id.viewpager)).setCurrentItem(4);
        idle(200);
        for (Fragment f : p.getChildFragmentManager().getFragments())
            if (f instanceof ProfileTabFragment) return (TransactionListFragment) f.getChildFragmentManager().getFragments().get(0);
        return null;
    }

    static String dump(TransactionListFragment t) {
        return "size=" + t.transactions.size() + " page=" + t.page + " no=" + t.noMorePages + " empty=" + t.emptyShown + " loading=" + t.loading
                + " emptyView=" + t.getView().findViewById(R.id.list_empty_info).getVisibility() + " last35=" + server.lastRequest(35)
                + " adapter=" + t.recyclerView.getAdapter().getItemCount() + " h=" + t.recyclerView.getHeight();
    }

    @Test
    public void explore() throws Exception {
        signInAli();
        TransactionListFragment t = open();
        idle(2000);
        System.out.println("ali " + dump(t) + " row0=" + t.transactions.get(0).price + "/" + t.transactions.get(1).price);
        t.recyclerView.scrollToPosition(t.transactions.size() - 1);
        idle(1500);
        System.out.println("ali scrolled " + dump(t));
        t.onRefresh();
        idle(2000);
        System.out.println("ali refreshed " + dump(t));
        server.stop();
        t.onRefresh();
        idle(2000);
        View retry = t.getView().findViewById(R.id.list_retry_btn);
        System.out.println("down " + dump(t) + " retry=" + retry);
        server = ServerStandIn.start(18089);
        retry.performClick();
        idle(2000);
        System.out.println("back " + dump(t));
        signIn("12", "Mina", "", "tok-mina");
        TransactionListFragment m = open();
        idle(2000);
        System.out.println("mina " + dump(m));
        for (int i = 0; i < 30; i++) server.markPaid("12", 101);
        m.onRefresh();
        idle(2000);
        m.recyclerView.scrollToPosition(m.transactions.size() - 1);
        idle(1500);
        System.out.println("mina30 " + dump(m));
    }
}
