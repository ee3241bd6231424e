package app.product.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.util.ui.market.models.ProductFile;

/**
 * The rows of the source chooser: one line per playable source, showing its title.
 */
public class ProductSourceAdapter extends ArrayAdapter<ProductFile> {

    public ProductSourceAdapter(Context context, List<ProductFile> sources) {
        super(context, android.R.layout.simple_list_item_1, sources);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).title);
        return view;
    }
}
