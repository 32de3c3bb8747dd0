/*
 * Shows settings rows in a RecyclerView, each with an icon, a main line and an optional second
 * line, and reports row taps to the listener given at construction. Lists handed to the
 * ListAdapter are compared with the static diff callback to decide which rows to keep, rebind,
 * move, insert or remove. onCreateViewHolder inflates a row and caches its three views in a
 * holder. onBindViewHolder then fills those views from the item at the position and attaches a
 * click handler for that item.
 */
package co.quarofen.scannerapp.settings.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import co.quarofen.scannerapp.R;
import co.quarofen.scannerapp.settings.model.SettingsItem;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsAdapter extends ListAdapter<SettingsItem, SettingsAdapter.SettingsViewHolder> {
    /**
     * Static and stateless, so one instance serves every adapter.
     */
    private static final DiffUtil.ItemCallback<SettingsItem> diffCallback;
    private final OnSettingsClickListener listener;

    static {
        // Items are the same entry when their main text matches; contents are compared in full.
        diffCallback = new DiffUtil.ItemCallback<SettingsItem>() {
            @Override
            public boolean areContentsTheSame(SettingsItem oldItem, SettingsItem newItem) {
                Intrinsics.checkNotNullParameter(oldItem, "oldItem");
                Intrinsics.checkNotNullParameter(newItem, "newItem");
                // Falls back to SettingsItem.equals, which compares the icon id and both texts. An
                // item that keeps its main text but changes its sub text is therefore the same row
                // with new contents, and is rebound in place rather than removed and inserted.
                return Intrinsics.areEqual(oldItem, newItem);
            }
            @Override
            public boolean areItemsTheSame(SettingsItem oldItem, SettingsItem newItem) {
                Intrinsics.checkNotNullParameter(oldItem, "oldItem");
                Intrinsics.checkNotNullParameter(newItem, "newItem");
                return Intrinsics.areEqual(oldItem.getMainText(), newItem.getMainText());
            }
        };
    }

    public SettingsAdapter(OnSettingsClickListener listener) {
        // Java requires the super call first, so the diff callback is passed before the listener's
        // null check runs; a null listener then throws before it is stored.
        super(diffCallback);
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SettingsViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // getItem reads from the most recently submitted list, so position must be below that
        // list's size.
        SettingsItem settingsItem = getItem(position);
        holder.getMainTextView().setText(settingsItem.getMainText());
        holder.getSubTextView().setText(settingsItem.getSubText());
        // The icon is loaded from the item's resource id through the row's own context.
        holder.getIconView().setImageDrawable(androidx.core.content.ContextCompat.getDrawable(holder.getIconView().getContext(), settingsItem.getIconId()));
        // An empty sub text hides the second line, while any other text, including spaces, shows
        // it. Both branches are needed because holders are reused, so a row hidden for one item
        // must be shown again for the next.
        if (Intrinsics.areEqual(settingsItem.getSubText(), "")) {
            holder.getSubTextView().setVisibility(View.GONE);
        } else {
            holder.getSubTextView().setVisibility(View.VISIBLE);
        }

        // A new click handler is set on every bind and captures this item, so a tap reports the
        // item last bound to the row, not one looked up by position at click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intrinsics.checkNotNullExpressionValue(settingsItem, "settingsItem");
                listener.onSettingsItemClick(settingsItem);
            }
        });
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_layout, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new SettingsViewHolder(view);
    }

    public interface OnSettingsClickListener {
        /**
         * Receives the item captured when the tapped row was last bound.
         */
        void onSettingsItemClick(SettingsItem item);
    }

    public static final class SettingsViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView mainTextView;
        private final TextView subTextView;

        /**
         * Looks up the three views once per holder so binds skip findViewById; each checked lookup
         * throws if the inflated layout lacks that id.
         */
        public SettingsViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View view = itemView.findViewById(R.id.iconImageView);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.iconImageView)");
            this.iconView = (ImageView)view;
            view = itemView.findViewById(R.id.mainTextView);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.mainTextView)");
            this.mainTextView = (TextView)view;
            view = itemView.findViewById(R.id.subTextView);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.subTextView)");
            this.subTextView = (TextView)view;
        }

        public final ImageView getIconView() {
            return this.iconView;
        }

        public final TextView getMainTextView() {
            return this.mainTextView;
        }

        public final TextView getSubTextView() {
            return this.subTextView;
        }
    }
}
