package app.product.model;

/** A row of the transaction list: amount, date and kind, plus the server's payload. */
public class TransactionItem {
    public CharSequence price;
    public CharSequence date;
    public CharSequence type;
    public String payload;

    public TransactionItem() {
    }

    public TransactionItem(String price, String date, String type, String payload) {
        this.price = price;
        this.date = date;
        this.type = type;
        this.payload = payload;
    }
}
