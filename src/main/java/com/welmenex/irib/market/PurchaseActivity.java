package com.welmenex.irib.market;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.common.billing.iab.IabCallbacks;
import app.core.common.billing.iab.IabHelper;
import app.core.common.billing.iab.IabResult;
import app.core.common.billing.iab.Purchase;
import app.util.api.ApiRequest2;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.billing.IabActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Buys a subscription (purchaseType 0), a product (1) or credit (2) through the store. Extras:
 * "purchaseType" int, "providerID" int, "productID" int, "canGift" boolean. It loads what is bought
 * (action 30); the buy button starts the store's purchase flow. A purchase the store reports as paid is
 * sent to the server (action 31) and, once accepted, the activity finishes with result 1. A failed or
 * cancelled purchase shows why and leaves the result RESULT_CANCELED.
 */
public class PurchaseActivity extends IabActivity
        implements IabHelper.OnIabPurchaseFinishedListener, ApiRequest2.ApiRequestListener, View.OnClickListener {

    public static final int PURCHASE_REQUEST_CODE = 10001;

    public int purchaseType, providerId, productId;
    public boolean canGift;
    public String sku;
    public Purchase purchase;
    public TextView statusView;
    public View buyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        purchaseType = getIntent().getIntExtra("purchaseType", 0);
        providerId = getIntent().getIntExtra("providerID", 0);
        productId = getIntent().getIntExtra("productID", 0);
        canGift = getIntent().getBooleanExtra("canGift", false);
        statusView = findViewById(R.id.purchase_status);
        buyButton = findViewById(R.id.purchase_buy_btn);
        buyButton.setOnClickListener(this);
        buyButton.setEnabled(false);
        helper = new IabHelper(this, getString(R.string.iab_public_key));
        helper.startSetup(emptyListener);
        send(30, new HashMap<>());
    }

    /** Sends action with what is bought added to params. */
    public void send(int action, HashMap<String, String> params) {
        params.put("purchase_type", String.valueOf(purchaseType));
        params.put("provider", String.valueOf(providerId));
        params.put("product", String.valueOf(productId));
        new ApiRequest2(this, AccountUtils.getUserAndToken(this, params), action, this, true).execute(TAG);
    }

    @Override
    public void onClick(View v) {
        buyButton.setEnabled(false);
        statusView.setText(R.string.purchase_waiting_for_store);
        helper.launchPurchaseFlow(this, sku, purchaseType == 0 ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP,
                PURCHASE_REQUEST_CODE, this);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        onResult(result, IabCallbacks.IabResponse.of(result.response));
        if (!result.isSuccess()) {
            showFailure(result.message);
            return;
        }
        this.purchase = purchase;
        statusView.setText(R.string.purchase_verifying);
        HashMap<String, String> params = new HashMap<>();
        params.put("sku", purchase.sku);
        params.put("purchase_data", purchase.originalJson);
        params.put("signature", purchase.signature);
        send(31, params);
    }

    public void showFailure(String reason) {
        statusView.setText(getString(R.string.purchase_failed, reason));
        buyButton.setEnabled(sku != null);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        if (action == 30) {
            ((TextView) findViewById(R.id.purchase_title)).setText(response.optString("title"));
            ((TextView) findViewById(R.id.purchase_price)).setText(response.optString("price"));
            sku = response.optString("sku");
            statusView.setText("");
            buyButton.setEnabled(true);
        } else if (action == 31 && response.optBoolean("ok")) {
            // Products and credit are consumed once the server has them, so they can be bought again.
            if (IabHelper.ITEM_TYPE_INAPP.equals(purchase.itemType))
                consumeItem(purchase, null);
            setResult(1);
            finish();
        } else if (action == 31) {
            showFailure(getString(R.string.purchase_server_error));
        }
    }

    @Override
    public boolean onDataReady(int action, boolean hasError) {
        if (hasError)
            showFailure(getString(R.string.purchase_server_error));
        return false;
    }

    @Override
    public void onAuthFailed(int action) {
        showFailure(getString(R.string.purchase_login_needed));
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }
}
