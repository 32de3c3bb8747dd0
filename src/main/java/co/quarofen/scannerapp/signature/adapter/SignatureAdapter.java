/*
 * Shows signature images, one per row, loaded from string sources, and forwards taps on an image
 * to a listener. The adapter keeps the list it is given rather than a copy, so the row count
 * follows later changes, though the caller must still notify the adapter of them. Each holder
 * wires its click handler once when created, and binds only load an image into the existing view
 * through Glide.
 */
package co.quarofen.scannerapp.signature.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.quarofen.scannerapp.R;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class SignatureAdapter extends RecyclerView.Adapter<SignatureAdapter.SignatureViewHolder> {
    private final ArrayList<String> imageList;
    private final OnSignClickListener listener;

    public SignatureAdapter(ArrayList<String> imageList, OnSignClickListener listener) {
        super();
        Intrinsics.checkNotNullParameter(imageList, "imageList");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.imageList = imageList;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SignatureViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // into() cancels any earlier load on the same view, so a reused row does not end up
        // showing the image bound to it before.
        com.bumptech.glide.Glide.with(holder.getImageView())
                .load(this.imageList.get(position))
                .into(holder.getImageView());
    }

    @Override
    public SignatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.signature_item_layout, parent, false);
        Intrinsics.checkNotNullExpressionValue(layout, "view");
        return new SignatureViewHolder(layout, this.listener);
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so it reflects any change made through the caller's
        // reference.
        return imageList.size();
    }

    public interface OnSignClickListener {
        /**
         * Receives the whole row view, not the tapped image or a position.
         */
        void onSignClicked(View imageView);
    }

    public static final class SignatureViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        /**
         * The handler is attached here once per holder, not in onBindViewHolder, and it holds the
         * row view, so the listener can tell which row was tapped only from that view.
         */
        public SignatureViewHolder(View itemView, OnSignClickListener listener) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            Intrinsics.checkNotNullParameter(listener, "listener");
            View view = itemView.findViewById(R.id.imageView);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.imageView)");
            this.imageView = (ImageView) view;
            this.imageView.setOnClickListener(new SignatureClickListener(listener, itemView));
        }

        public final ImageView getImageView() {
            return this.imageView;
        }
    }
}
