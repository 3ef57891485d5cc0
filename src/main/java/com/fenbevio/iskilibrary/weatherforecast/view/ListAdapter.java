/*
 * RecyclerView adapter over a fixed list of ListItem rows. The view type is the Type ordinal.
 * onCreateViewHolder maps it back to one of four layouts, and onBindViewHolder fills that layout
 * according to the item's type. Day taps and dispatch banners are reported to the given
 * OnClickListener.
 */
package com.fenbevio.iskilibrary.weatherforecast.view;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.model.ItemMenu;
import com.fenbevio.iskilibrary.weatherforecast.model.Day;
import com.fenbevio.iskilibrary.weatherforecast.model.Hour;
import com.fenbevio.iskilibrary.weatherforecast.model.ListItem;
import com.fenbevio.iskilibrary.weatherforecast.model.Type;

import java.util.List;

/**
 * Draws each list item with the row of its type. A day row opens the day's hours; a banner with a
 * dispatch opens its screen. onClickListener may be null for a list without days or banners.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    private final List<ListItem> listItems;
    private final OnClickListener onClickListener;

    public ListAdapter(List<ListItem> listItems, OnClickListener onClickListener) {
        this.listItems = listItems;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type, and onCreateViewHolder turns it back with
        // Type.values(). DAY and HOUR share a layout but still get separate recycling pools
        // because their ordinals differ.
        return listItems.get(position).getType().ordinal();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // DAY and HOUR share one layout with date, text and temperature views. WARNING, BANNER and
        // HEADING fall to the default text layout, whose root must be a TextView because
        // onBindViewHolder casts it directly.
        switch (Type.values()[viewType]) {
            case DAY_LARGE:
                layout = R.layout.list_item_weather_day_large;
                break;
            case DAY:
            case HOUR:
                layout = R.layout.list_item_weather_day;
                break;
            case DIAGRAM:
                layout = R.layout.list_item_weather_diagram;
                break;
            default:
                layout = R.layout.list_item_weather_text;
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ListItem listItem = listItems.get(position);
        View view = holder.itemView;
        // Only DAY, DAY_LARGE, and BANNER rows with a dispatch set a click listener; the other
        // types bind text or an image only.
        switch (listItem.getType()) {
            case DAY_LARGE:
            case DAY:
                Day day = listItem.getDay();
                // DAY_LARGE shares this branch and adds only the wind chill. That text is the
                // item's preformatted string, not a value taken from Temperature.
                if (listItem.getType() == Type.DAY_LARGE) {
                    ((TextView) view.findViewById(R.id.textViewWindChill)).setText(listItem.getTemperatureWindChill());
                }
                ((TextView) view.findViewById(R.id.textViewDate)).setText(day.getDate());
                ((TextView) view.findViewById(R.id.textViewText)).setText(day.getText());
                ((TextView) view.findViewById(R.id.textViewTemperature)).setText(listItem.getTemperature());
                // The lambda calls onClickListener without a null check, so a list containing day
                // rows needs a non-null listener.
                view.setOnClickListener(v -> onClickListener.onClick(day.getHours(), day.getDate()));
                break;
            case HOUR:
                Hour hour = listItem.getHour();
                ((TextView) view.findViewById(R.id.textViewDate)).setText(hour.getTime());
                ((TextView) view.findViewById(R.id.textViewText)).setText(hour.getText());
                ((TextView) view.findViewById(R.id.textViewTemperature)).setText(listItem.getTemperature());
                break;
            case WARNING:
                ((TextView) view).setText(listItem.getWarning().getText());
                break;
            case BANNER:
                ItemMenu banner = listItem.getBanner();
                ((TextView) view).setText(banner.getText());
                // Only a banner with a dispatch becomes tappable, handing that dispatch to the
                // listener.
                if (banner.getDispatch() != null) {
                    view.setOnClickListener(v -> onClickListener.onClick(banner.getDispatch()));
                }
                break;
            case DIAGRAM:
                // Decodes the Base64 text to PNG bytes and then to a bitmap. decodeByteArray
                // returns null for bytes it cannot decode, which leaves the ImageView empty.
                byte[] png = Base64.decode(listItem.getDiagram().getImage(), Base64.DEFAULT);
                ((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                break;
            case HEADING:
                ((TextView) view).setText(listItem.getHeading());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Holds only the root view, so each bind looks up the child views by id again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
