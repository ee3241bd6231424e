/*
 * Base for account fragments, holding a shared callbacks target that is cleared on destroy.
 */
package app.account.ui;

import app.base.BaseFragment;

public class AccountBaseFragment extends BaseFragment {
    @Override
    public void onDestroy() {
        callbacks = null;
        super.onDestroy();
    }

    //<editor-fold desc="Class Variables">
    public AccountCallbacks callbacks;
    //</editor-fold>
}
