/*
 * Robolectric tests of the purchase screen and the screens that open it. The store is replaced by
 * IabHelper.testResponse, an Intent whose extras play the store's answer. paid() signs purchase
 * JSON with a generated RSA key pair and puts that pair's public key into the helper, so the
 * signature check passes. open() waits for the buy button to be enabled; buy() sets the answer,
 * clicks and reads the status line. Results reach the opening screen through receiveResult, and
 * reset() clears testResponse after each test so no answer carries over.
 */
package app.core.common.billing.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import app.account.ui.ProfileFragment;
import app.account.ui.ResumeAction;
import app.util.ui.AppHelper;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.player.PlayerActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.irib.profile.ProfileActivityTest;
import com.welmenex.irib.web.WebActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends AppTestBase {
    /**
     * Created on the first paid() call and then reused by every later one.
     */
    static KeyPair keys;

    @After
    public void reset() {
        IabHelper.testResponse = null;
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and Base64-encodes them without line breaks, the form
     * of the INAPP_DATA_SIGNATURE extra that the helper checks against signatureBase64.
     */
    static String sign(KeyPair k, String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(k.getPrivate());
        s.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    static KeyPair newKeys() throws Exception {
        // A fresh pair on each call; signing with one that is not keys gives a signature the
        // helper rejects, as the tests below use.
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** The store's signed answer for the sku on screen (our key replaces the store's). */
    static Intent paid(PurchaseActivity a, String token) throws Exception {
        if (keys == null) keys = newKeys();
        // getEncoded on an RSA public key returns its X.509 encoding, which is what the helper's
        // key string holds here.
        a.helper.signatureBase64 = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // The JSON names the sku now on screen, so the purchase matches what the activity is
        // buying.
        String json = new JSONObject().put("productId", a.sku).put("purchaseToken", token).toString();
        return response(0, json, sign(keys, json));
    }

    static Intent response(int code, String data, String signature) {
        // RESPONSE_CODE 0 with data and signature is the shape of a successful answer; other codes
        // or missing extras drive the error branches.
        return new Intent().putExtra("RESPONSE_CODE", code).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    static ActivityController<PurchaseActivity> open(Intent i) {
        ActivityController<PurchaseActivity> c = Robolectric.buildActivity(PurchaseActivity.class, i).setup();
        // Waiting for an enabled buy button keeps the tests from clicking before the screen is
        // ready to buy.
        waitUntil(() -> c.get().buyButton.isEnabled());
        return c;
    }

    static PurchaseActivity opened(Activity from, int request) {
        // Takes the next activity started for a result from the given screen, checks its request
        // code, and builds the purchase screen from its intent.
        IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(request, r.requestCode);
        return open(r.intent).get();
    }

    /** Buys with the store's answer (null: the plain stand-in) and returns the status line. */
    static String buy(PurchaseActivity a, Intent answer) {
        IabHelper.testResponse = answer;
        a.buyButton.performClick();
        // The idle lets the answer be handled before the status text is read.
        idle(200);
        return status(a);
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.purchase_status)).getText().toString();
    }

    /** The provider's buy button opens the subscription; a verified purchase makes the provider subscribed. */
    @Test
    public void subscriptionMakesProviderSubscribed() throws Exception {
        signInAli();
        ProviderActivity p = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        waitUntil(() -> p.provider != null);
        assertFalse(p.provider.subscribed);
        p.findViewById(R.id.provider_info_btn).performClick();
        PurchaseActivity a = opened(p, 101);
        assertEquals("Example Studio subscription, 30 days", ((TextView) a.findViewById(R.id.purchase_title)).getText().toString());
        assertEquals("sub_1554603", a.sku);
        buy(a, paid(a, "sub-1"));
        waitUntil(a::isFinishing);
        // Result code 1 is what a successful purchase returns, and it is what the opening screens
        // are handed below.
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals(IabHelper.ITEM_TYPE_SUBS, a.helper.purchasingItemType);
        // Robolectric does not pass the result back by itself, so it is delivered to the provider
        // screen here.
        shadowOf(p).receiveResult(a.getIntent(), 1, null);
        waitUntil(() -> p.provider.subscribed);
    }

    /** A paid product's watch button leads to the purchase; once bought the page plays it. */
    @Test
    public void boughtProductPlays() throws Exception {
        signIn("13", "Reza", "09120000003", "tok-reza");
        ProductActivity p = Robolectric.buildActivity(ProductActivity.class,
                new Intent().putExtra("productID", 104).putExtra("productName", "Family Tales 1")).setup().get();
        waitUntil(() -> p.product != null);
        p.findViewById(R.id.product_watch_btn).performClick();
        PurchaseActivity a = opened(p, 101);
        // The sku is built from the product id, 104 here.
        assertEquals("product_104", a.sku);
        buy(a, paid(a, "p-104"));
        waitUntil(a::isFinishing);
        shadowOf(p).receiveResult(a.getIntent(), 1, null);
        waitUntil(() -> p.product.purchased);
        p.findViewById(R.id.product_watch_btn).performClick();
        // Once bought, the same watch button starts the player instead of a purchase.
        assertEquals(PlayerActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    /** The plain store answers "cancelled"; a purchase signed by any key but the app's own fails the check. */
    @Test
    public void storeStandInAndAppKeyPassNothing() throws Exception {
        signInAli();
        PurchaseActivity a = open(new Intent(context(), PurchaseActivity.class).putExtra("purchaseType", 1).putExtra("productID", 106)).get();
        // Last request 31 before buying; the assertSame below shows no purchase reached the
        // server.
        Object sent = server.lastRequest(31);
        assertTrue(buy(a, null).contains("response: -1005:"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        String json = new JSONObject().put("productId", a.sku).put("purchaseToken", "p-106").toString();
        // Valid data signed by a key other than the helper's fails the check with -1003.
        assertTrue(buy(a, response(0, json, sign(newKeys(), json))).contains("response: -1003:"));
        assertSame(sent, server.lastRequest(31));
        assertFalse(a.isFinishing());
    }

    /** Credit the profile page buys (request 100 on its activity) shows once the purchase returns. */
    @Test
    public void creditBoughtFromProfileReloadsIt() throws Exception {
        signInAli();
        ProfileActivity p = ProfileActivityTest.open(ResumeAction.POR_SHOW_PROFILE);
        ProfileFragment f = ProfileActivityTest.profile(p);
        // With pendingAddCredit set, refreshing the profile starts the credit purchase under
        // request code 100 on the profile activity.
        f.pendingAddCredit = true;
        f.refreshProfile();
        PurchaseActivity a = opened(p, 100);
        buy(a, paid(a, "c-3"));
        waitUntil(a::isFinishing);
        shadowOf(p).receiveResult(a.getIntent(), 1, null);
        // A new profile fragment replaces f after the result, so the test waits for the instance
        // to change.
        waitUntil(() -> ProfileActivityTest.profile(p) != f);
        assertEquals(f.userInfo.credit + 100, ProfileActivityTest.profile(p).userInfo.credit);
    }

    /** Every branch of the result reports its own code. */
    @Test
    public void resultBranchesReportTheirCodes() throws Exception {
        signInAli();
        PurchaseActivity a = open(new Intent(context(), PurchaseActivity.class).putExtra("purchaseType", 2)).get();
        Object sent = server.lastRequest(31);
        Intent good = paid(a, "c-1");
        // Purchase data that is not JSON gives -1002.
        assertTrue(buy(a, response(0, "{not json", "sig")).contains("response: -1002:"));
        assertTrue(buy(a, response(0, good.getStringExtra("INAPP_PURCHASE_DATA"), sign(newKeys(), "x"))).contains("response: -1003:"));
        // Code 0 without data or signature gives -1008.
        assertTrue(buy(a, new Intent().putExtra("RESPONSE_CODE", 0)).contains("response: -1008:"));
        // A response code stored as a long is still read, and the store's own code 7 is reported
        // as it is.
        assertTrue(buy(a, new Intent().putExtra("RESPONSE_CODE", 7L)).contains("response: 7:"));
        // RESULT_OK with a null intent gives -1002; result code 5, neither OK nor cancelled, gives
        // -1006.
        a.onActivityResult(a.helper.requestCode, Activity.RESULT_OK, null);
        assertTrue(status(a).contains("response: -1002:"));
        a.onActivityResult(a.helper.requestCode, 5, new Intent().putExtra("RESPONSE_CODE", 0));
        assertTrue(status(a).contains("response: -1006:"));
        // None of the failed answers sent a new request 31; only the good answer after them
        // reports sku credit_100.
        assertSame(sent, server.lastRequest(31));
        buy(a, good);
        waitUntil(a::isFinishing);
        assertEquals("credit_100", server.lastRequest(31).get("sku"));
    }

    /** consumeItem consumes only after a successful result; onDestroy unbinds and disposes the helper. */
    @Test
    public void consumeAfterSuccessAndDestroyDisposes() throws Exception {
        signIn("12", "Mina", "", "tok-mina");
        ActivityController<PurchaseActivity> c = open(new Intent(context(), PurchaseActivity.class).putExtra("purchaseType", 2));
        PurchaseActivity a = c.get();
        // A credit purchase placed in the inventory by hand; the buy with no answer that follows
        // fails, so consumeItem has to leave it in place.
        Purchase credit = new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"productId\":\"credit_100\",\"purchaseToken\":\"c-0\"}", "s");
        a.helper.inventory.purchases.put("credit_100", credit);
        buy(a, null);
        a.consumeItem(credit, null);
        idle(200);
        // Nothing was consumed, because the last result was not a success.
        assertTrue(a.helper.inventory.purchases.containsKey("credit_100"));
        buy(a, paid(a, "c-2"));
        // A successful buy consumes the credit, which empties the inventory, and the screen
        // finishes.
        waitUntil(() -> a.isFinishing() && a.helper.inventory.purchases.isEmpty());
        IabHelper h = a.helper;
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) {}
            public void onServiceDisconnected(ComponentName n) {}
        };
        // A connection of the test's own is set on the helper so that its unbinding can be seen on
        // the application's shadow.
        h.serviceConn = conn;
        c.destroy();
        assertTrue(shadowOf((android.app.Application) context()).getUnboundServiceConnections().contains(conn));
        assertTrue(h.disposed);
        assertNull(h.purchaseListener);
        // Destroying the activity disposes the helper, clears its purchase listener and sets the
        // activity's helper field to null.
        assertNull(a.helper);
    }

    /** Ticket streams: startPayment opens the payment page for the product code; an unknown code shows an error. */
    @Test
    public void startPaymentOpensPaymentPage() throws Exception {
        signInAli();
        // A bare Activity is used as the screen the payment page is started from.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.startPayment(a, "TK103", 101);
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WebActivity.class.getName(), pay.intent.getComponent().getClassName());
        // The page URL carries the product code and the user id 11.
        assertTrue(pay.intent.getStringExtra("url").endsWith("pay?code=TK103&user=11"));
        AppHelper.startPayment(a, "NONE", 101);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // An unknown code shows a dialog and starts no activity.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
