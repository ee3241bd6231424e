package app.core.common.billing.iab;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import app.util.ui.UiUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.market.PurchaseActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends AppTestBase {
    static KeyPair keys;

    @After
    public void reset() { IabHelper.testResponse = null; }

    static String sign(String data) throws Exception {
        if (keys == null) { KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(1024); keys = g.generateKeyPair(); }
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    static PurchaseActivity open(int provider, int product) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.startPurchase(caller, provider, product, 101);
        PurchaseActivity a = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        waitUntil(() -> a.sku != null);
        return a;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void explore() throws Exception {
        signInAli();
        PurchaseActivity a = open(1554603, 0);
        System.out.println("title=" + text(a, R.id.purchase_title) + " price=" + text(a, R.id.purchase_price) + " sku=" + a.sku + " en=" + a.buyButton.isEnabled());
        a.buyButton.performClick();
        idle(300);
        System.out.println("status=" + text(a, R.id.purchase_status) + " result=" + shadowOf(a).getResultCode() + " req31=" + server.lastRequest(31));
        String json = new JSONObject().put("productId", a.sku).put("purchaseToken", "t1").toString();
        String sig = sign(json);
        a.helper.signatureBase64 = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        IabHelper.testResponse = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sig);
        a.buyButton.performClick();
        waitUntil(a::isFinishing);
        System.out.println("status=" + text(a, R.id.purchase_status) + " result=" + shadowOf(a).getResultCode() + " req31=" + server.lastRequest(31));
    }
}
