/*
 * Five account page constants; the fragments here request PAGE_LOGIN through
 * callbacks.onPageRequested.
 */
package app.account.ui;

public enum PageType {
    PAGE_LOGIN,
    PAGE_REGISTER,
    PAGE_PROFILE,
    PAGE_FORGETPASS,
    PAGE_EDIT
}
