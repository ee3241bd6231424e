package app.account.ui;

/**
 * Plain enum with no fields. ordinal() and name() change if entries are reordered or renamed.
 */
public enum ResumeAction {
    POR_NONE,
    POR_SHOW_PROFILE,
    POR_SHOW_LOGIN,
    POR_WATCH_PRODUCT,
    POR_WRITE_REVIEW,
    POR_LIKE_PERSON,
    POR_FAVORITE_PRODUCT,
    POR_COMPETITION_SUBMIT,
    POR_GIFTCODE_SUBMIT
}
