/*
 * RecyclerView adapter over a list of JSON items, each inflated from simple_item and bound to its
 * "name" text and an optional "image" URL loaded with Glide. A tap hands the bound JSON object to
 * the listener. The list is kept by reference, so whoever changes it must notify the adapter, as
 * SimpleListFragment does.
 */
package app.util.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welmenex.filmaa.Firouzeh.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Binds "name + image" items of a server list (categories, genres, persons, channels). Items
 * without an image show the name only.
 */
public class SimpleItemAdapter extends RecyclerView.Adapter<SimpleItemAdapter.ItemHolder> {
    /**
     * The caller's list itself; items its owner adds show up after a notifyDataSetChanged.
     */
    public List<JSONObject> items;
    public ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(JSONObject item);
    }

    public SimpleItemAdapter(List<JSONObject> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        JSONObject item = items.get(position);
        // optString yields an empty string for a missing key, so a missing name shows blank.
        holder.nameText.setText(item.optString("name"));
        String image = item.optString("image");
        // Holders are recycled, so visibility is set on every bind, both shown and hidden.
        holder.imageView.setVisibility(image.isEmpty() ? View.GONE : View.VISIBLE);
        if (!image.isEmpty()) Glide.with(holder.imageView).load(image).into(holder.imageView);
        // The listener captures the item of this bind, replacing the one from the holder's
        // previous use.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameText;

        public ItemHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.simple_item_image);
            nameText = itemView.findViewById(R.id.simple_item_name);
        }
    }
}
