package app.product.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.util.ui.market.models.ProductFile;

/**
 * The rows of the source chooser: one line per playable source, showing its title (or its quality).
 */
public class ProductSourceAdapter extends ArrayAdapter<ProductFile> {

    public ProductSourceAdapter(Context context, List<ProductFile> sources) {
        super(context, android.R.layout.simple_list_item_1, sources);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // An empty title falls back to the source's quality, as in the download list.
        ProductFile source = getItem(position);
        view.setText(source.title.length() > 0 ? source.title : getContext().getString(ProductFile.QUALITY_TITLES[source.quality]));
        return view;
    }
}
