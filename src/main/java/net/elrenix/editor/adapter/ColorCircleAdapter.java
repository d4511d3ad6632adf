/*
 * Shows each entry of a JSON array of color strings as a filled circle in a RecyclerView row. Each
 * bind reads the string at its position, parses it with Color.parseColor and sets a ColorDrawable
 * on the row's image view.
 */
package net.elrenix.editor.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import net.elrenix.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ColorCircleAdapter extends RecyclerView.Adapter<ColorCircleAdapter.CircleViewHolder> {
    private JSONArray colors;

    public ColorCircleAdapter(JSONArray colors) {
        this.colors = colors;
    }

    @NonNull
    @Override
    public CircleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_circle_image, parent, false);
        return new CircleViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull CircleViewHolder holder, int position) {
        // Stays null when reading the entry throws JSONException, which clears any drawable a
        // recycled row still holds.
        ColorDrawable drawable = null;
        try {
            String color = colors.getString(position);
            // Only JSONException is caught here; a badly formed color string makes parseColor
            // throw IllegalArgumentException out of the bind.
            drawable = new ColorDrawable(Color.parseColor(color));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        holder.getCircleImage().setImageDrawable(drawable);
    }

    public void setColors(JSONArray colors) {
        this.colors = colors;
        // Replaces the whole array and redraws every row, because no change to a single item is
        // known.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The array must be non-null; its length is the row count.
        return colors.length();
    }

    public static class CircleViewHolder extends RecyclerView.ViewHolder {
        private ImageView circleImage;

        public CircleViewHolder(@NonNull View itemView) {
            super(itemView);
            circleImage = itemView.findViewById(R.id.value);
        }

        public ImageView getCircleImage() {
            return circleImage;
        }
    }
}
