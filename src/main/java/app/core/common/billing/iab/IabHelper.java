// Stand-in for the store's in-app billing service: no billing service is bound and the store is never asked.
// It answers unpaid: every purchase flow ends "user cancelled" (RESPONSE_CODE 1) and nothing is owned.
// Only a test's own call (setting testResponse) can make it answer paid, and IabActivity still checks that
// answer's signature against signatureBase64.
package app.core.common.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

import com.welmenex.irib.billing.IabActivity;

import java.util.List;

public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The store's answer to the next purchase flows, for tests only: nothing in the app sets it. */
    static Intent testResponse;

    public Context context;
    /** The store's public key (base64 X.509 RSA) that purchase signatures are checked against. */
    public String signatureBase64;
    public boolean setupDone;
    public boolean disposed;
    /** The stand-in binds no billing service, so these stay null (IabActivity unbinds only when set). */
    public ServiceConnection serviceConn;
    public IInterface service;
    public int requestCode;
    public OnIabPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;
    /** What the store says the user owns: nothing. */
    public final Inventory inventory = new Inventory();
    volatile String asyncOperation;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        setupDone = true;
        if (listener != null)
            listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    /**
     * Starts buying sku. The result reaches act.onActivityResult(requestCode, ...) as the store's result
     * intent would: RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled), or 4 (item unavailable) when
     * no sku is given.
     */
    public void launchPurchaseFlow(final IabActivity act, String sku, String itemType, final int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        this.requestCode = requestCode;
        purchaseListener = listener;
        purchasingItemType = itemType;
        final Intent data = testResponse != null ? testResponse
                : new Intent().putExtra("RESPONSE_CODE", sku == null || sku.isEmpty() ? 4 : 1);
        final int resultCode = testResponse != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!disposed)
                act.onActivityResult(requestCode, resultCode, data);
        });
    }

    /** Consumes a purchase of a managed item so that it can be bought again. */
    public IabResult consume(Purchase purchase) {
        if (!ITEM_TYPE_INAPP.equals(purchase.itemType))
            return new IabResult(-1010, "Items of type '" + purchase.itemType + "' can't be consumed.");
        if (purchase.token == null || purchase.token.isEmpty())
            return new IabResult(-1007, "PurchaseInfo is missing token for sku: " + purchase.sku);
        inventory.erasePurchase(purchase.sku);
        return new IabResult(0, "Successful consume of sku " + purchase.sku);
    }

    public void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public void flagStartAsync(String operation) {
        if (asyncOperation != null)
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
    }

    public void flagEndAsync() {
        asyncOperation = null;
    }

    /** "code:description" of a store or helper response code. */
    public static String getResponseDesc(int code) {
        IabCallbacks.IabResponse response = IabCallbacks.IabResponse.of(code);
        return code + ":" + (response != null ? response.description : "Unknown");
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** Told the outcome of each billing operation. */
    public interface OnIabResultListener {
        void onResult(IabResult result, IabCallbacks.IabResponse response);
    }
}
