/*
 * Events account screens report to their host: dismissal, logout, clicks, page requests and
 * profile submission.
 */
package app.account.ui;

public interface AccountCallbacks {
    void onDismissed();
    void onLoggedOut();
    void onCancelClicked();
    void onEditClicked();
    void onRemoveAccountConfirmed();
    void onPageRequested(PageType page);
    void onSubmitClicked(String memberName, int memberBirthyear, boolean male);
}
