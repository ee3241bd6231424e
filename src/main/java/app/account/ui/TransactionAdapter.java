/*
 * Shows a list of TransactionItem rows, each with an amount, a type and a date, in a RecyclerView.
 * The list is held by reference, so rows the owner adds appear once it notifies the adapter, and a
 * null list counts as zero rows. Every row, including a header row placed first by the owner, uses
 * the same transaction_row layout.
 */
package app.account.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.product.model.TransactionItem;

import com.welmenex.filmaa.Firouzeh.R;

import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter {

    public List<TransactionItem> transactions;

    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        public TextView amountView;
        public TextView typeView;
        public TextView dateView;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            amountView = itemView.findViewById(R.id.transaction_amount);
            typeView = itemView.findViewById(R.id.transaction_type);
            dateView = itemView.findViewById(R.id.transaction_date);
        }
    }

    public TransactionAdapter(Context context, List<TransactionItem> transactions) {
        this.transactions = transactions;
    }

    @Override
    public int getItemCount() {
        return transactions != null ? transactions.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TransactionViewHolder viewHolder = (TransactionViewHolder) holder;
        TransactionItem transaction = transactions.get(position);
        // The price field fills the amount view; all three values are set as plain strings.
        viewHolder.amountView.setText(transaction.price);
        viewHolder.dateView.setText(transaction.date);
        viewHolder.typeView.setText(transaction.type);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.transaction_row, parent, false);
        return new TransactionViewHolder(itemView);
    }
}
