/*
 * Abstract base activity that owns an IabHelper and handles in-app billing results.
 * onActivityResult decodes the billing result intent for the helper's request code into an
 * IabResult and passes it to the helper's purchase listener, which is cast to PurchaseActivity.
 * consumeItem starts a background ConsumeRunnable for one purchase, but only after onResult has
 * recorded success in isSuccess. onDestroy dismisses the progress dialog and tears down the
 * helper's service binding and references. The helper must be set up before consumeItem or a
 * billing result is handled, because both call checkSetupDone.
 */
package com.welmenex.irib.billing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.welmenex.irib.market.PurchaseActivity;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;

import app.core.common.billing.iab.ConsumeRunnable;
import app.core.common.billing.iab.IabCallbacks;
import app.core.common.billing.iab.IabHelper;
import app.core.common.billing.iab.IabResult;
import app.core.common.billing.iab.Inventory;
import app.core.common.billing.iab.Purchase;
import app.util.ui.UiUtils;

import org.json.JSONException;

/**
 * Base activity that owns an in-app billing helper and delivers purchase results to the
 * purchase screen.
 */
public abstract class IabActivity extends BetterActivity implements IabHelper.OnIabResultListener {

    /**
     * Must be non-null whenever an activity result arrives, since onActivityResult reads
     * requestCode from it; onDestroy sets it to null.
     */
    public IabHelper helper;

    /* For dialogs. */
    public ProgressDialog progressDialog;

    public Inventory     inventory;

    public String payload;

    /**
     * Written by onResult; consumeItem does nothing while it is false.
     */
    public boolean       isSuccess;

    /**
     * Wraps the single purchase in a one-element list, marks the helper busy with flagStartAsync
     * and runs the consume on a new thread.
     */
    public void consumeItem(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        if (!isSuccess)
            return;

        IabHelper iabHelper = helper;
        iabHelper.checkNotDisposed();
        iabHelper.checkSetupDone("consume");
        ArrayList<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        // Handler() binds to the calling thread's Looper, so consumeItem has to be called from a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        iabHelper.flagStartAsync("consume");
        new Thread(new ConsumeRunnable(iabHelper, purchases, null, handler, null)).start();
    }

    /*
     * Results of the billing purchase flow are handled here; any other request is passed on
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IabHelper iabHelper = helper;
        boolean handled = false;
        // Only results carrying the helper's request code are decoded; flagEndAsync clears the
        // busy flag so another billing operation can start.
        if (requestCode == iabHelper.requestCode) {
            iabHelper.checkNotDisposed();
            iabHelper.checkSetupDone("handleActivityResult");
            iabHelper.flagEndAsync();
            // A missing result intent is reported as error -1002 with no purchase.
            if (data == null) {
                IabResult result = new IabResult(-1002, "Null data in IAB result");
                if (iabHelper.purchaseListener != null) {
                    ((PurchaseActivity) iabHelper.purchaseListener).onIabPurchaseFinished(result, null);
                }
            } else {
                // RESPONSE_CODE may be absent (treated as 0, meaning OK), an Integer, or a Long
                // narrowed to int; any other type throws a RuntimeException.
                Object codeExtra = data.getExtras().get("RESPONSE_CODE");
                int responseCode;
                if (codeExtra == null) {
                    responseCode = 0;
                } else if (codeExtra instanceof Integer) {
                    responseCode = (Integer) codeExtra;
                } else if (codeExtra instanceof Long) {
                    responseCode = (int) ((Long) codeExtra).longValue();
                } else {
                    throw new RuntimeException("Unexpected type for intent response code: "
                            + codeExtra.getClass().getName());
                }
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // Success needs both Activity.RESULT_OK (-1) and response code 0; a missing
                // purchase payload or signature then gives -1008.
                if (resultCode == -1 && responseCode == 0) {
                    String itemType = iabHelper.purchasingItemType;
                    if (purchaseData != null && dataSignature != null) {
                        Purchase purchase = null;
                        IabResult failure = null;
                        try {
                            // The purchase JSON is parsed first and its signature is checked
                            // against signatureBase64; a parse error clears the purchase and gives
                            // -1002, and a bad signature gives -1003 naming the sku.
                            purchase = new Purchase(itemType, purchaseData, dataSignature);
                            String sku = purchase.sku;
                            if (!UiUtils.verifyPurchase(iabHelper.signatureBase64, purchaseData, dataSignature)) {
                                failure = new IabResult(-1003, "Signature verification failed for sku " + sku);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            purchase = null;
                            failure = new IabResult(-1002, "Failed to parse purchase data.");
                        }
                        // On a signature failure the parsed purchase is still passed along with
                        // the failure, so the listener can see which item failed.
                        if (failure != null) {
                            if (iabHelper.purchaseListener != null) {
                                ((PurchaseActivity) iabHelper.purchaseListener).onIabPurchaseFinished(failure, purchase);
                            }
                        } else if (iabHelper.purchaseListener != null) {
                            IabResult result = new IabResult(0, "Success");
                            ((PurchaseActivity) iabHelper.purchaseListener).onIabPurchaseFinished(result, purchase);
                        }
                    } else {
                        IabResult result = new IabResult(-1008, "IAB returned null purchaseData or dataSignature");
                        if (iabHelper.purchaseListener != null) {
                            ((PurchaseActivity) iabHelper.purchaseListener).onIabPurchaseFinished(result, null);
                        }
                    }
                } else {
                    IabHelper.getResponseDesc(responseCode);
                    // Example: the user backs out, so resultCode is 0 (RESULT_CANCELED) and the
                    // result is -1005; RESULT_OK with a non-zero response passes that code
                    // through; any other result code gives -1006.
                    if (resultCode == -1) {
                        if (iabHelper.purchaseListener != null) {
                            IabResult result = new IabResult(responseCode, "Problem purchashing item.");
                            ((PurchaseActivity) iabHelper.purchaseListener).onIabPurchaseFinished(result, null);
                        }
                    } else if (resultCode == 0) {
                        IabResult result = new IabResult(-1005, "User canceled.");
                        if (iabHelper.purchaseListener != null) {
                            ((PurchaseActivity) iabHelper.purchaseListener).onIabPurchaseFinished(result, null);
                        }
                    } else {
                        IabResult result = new IabResult(-1006, "Unknown purchase response.");
                        if (iabHelper.purchaseListener != null) {
                            ((PurchaseActivity) iabHelper.purchaseListener).onIabPurchaseFinished(result, null);
                        }
                    }
                }
            }
            handled = true;
        }
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed first so it is not left attached to the window that is being
        // destroyed.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
        IabHelper iabHelper = helper;
        // setupDone and disposed are set so that later checkSetupDone and checkNotDisposed calls
        // reject the helper; unbindService can throw IllegalArgumentException if the service was
        // not bound, and that is caught so the references below are still cleared.
        if (iabHelper != null) {
            // Release the billing service binding and drop the helper's references.
            iabHelper.setupDone = false;
            try {
                if (iabHelper.serviceConn != null && iabHelper.context != null) {
                    iabHelper.context.unbindService(iabHelper.serviceConn);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            iabHelper.disposed = true;
            iabHelper.context = null;
            iabHelper.serviceConn = null;
            iabHelper.service = null;
            iabHelper.purchaseListener = null;
        }
        helper = null;
    }

    /**
     * A setup listener that does nothing.
     */
    public IabHelper.OnIabSetupFinishedListener emptyListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
        }
    };

    /**
     * Both arguments are accepted, but the method only dismisses the progress dialog when one
     * exists.
     */
    public void dismissProgressDialog(boolean showErrorMessage, IabCallbacks.IabResponse responseCode) {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onResult(IabResult result, IabCallbacks.IabResponse responseCode) {
        // Records the result here so that a later consumeItem call knows whether billing reported
        // success.
        isSuccess = result.isSuccess();
    }

}
