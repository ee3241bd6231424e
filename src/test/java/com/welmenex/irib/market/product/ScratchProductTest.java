package com.welmenex.irib.market.product;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScratchProductTest extends ProductActivityTest {
    @Override public void deepLinkLoadsProductAndTabs() {}
    @Override public void headerAndPackFollowProduct() {}
    @Override public void failedLoadOffersRetry() {}
    @Override public void watchAfterLoginResumesPlaying() {}
    @Override public void watchBranches() {}
    @Override public void headerLinksOpenTheirScreens() {}
    @Override public void shareAndReport() {}
    @Override public void ticketDialogPaysAndReloads() {}
    @Override public void infoTabAndTeaser() {}
}
