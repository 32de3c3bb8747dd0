package co.quarofen.scannerapp.signature.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.quarofen.scannerapp.R;

import java.util.ArrayList;

import kotlin.p.c.f_2;

/**
 * Shows one image per string in imageList. The list is held by reference, so caller changes appear
 * only after the adapter is notified.
 */
public final class SignatureAdapter extends RecyclerView.g_2<SignatureAdapter.SignatureViewHolder> {
    private final ArrayList<String> imageList;
    private final OnSignClickListener listener;

    public SignatureAdapter(ArrayList<String> imageList, OnSignClickListener listener) {
        super();
        f_2.c(imageList, "imageList");
        f_2.c(listener, "listener");
        this.imageList = imageList;
        this.listener = listener;
    }

    @Override
    public void b(SignatureViewHolder holder, int position) {
        f_2.c(holder, "holder");
        // Glide takes the string as the image source and loads the result into this holder's view.
        com.bumptech.glide.b.a(holder.getImageView())
                .a(this.imageList.get(position))
                .a(holder.getImageView());
    }

    @Override
    public SignatureViewHolder b(ViewGroup parent, int viewType) {
        f_2.c(parent, "parent");
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.signature_item_layout, parent, false);
        f_2.b(layout, "view");
        return new SignatureViewHolder(layout, this.listener);
    }

    @Override
    public int b() {
        // The count follows the list's current size at each call.
        return imageList.size();
    }

    public interface OnSignClickListener {
        void onSignClicked(View imageView);
    }

    public static final class SignatureViewHolder extends RecyclerView.d0 {
        private final ImageView imageView;

        public SignatureViewHolder(View itemView, OnSignClickListener listener) {
            super(itemView);
            f_2.c(itemView, "itemView");
            f_2.c(listener, "listener");
            View view = itemView.findViewById(R.id.imageView);
            f_2.b(view, "itemView.findViewById(R.id.imageView)");
            this.imageView = (ImageView) view;
            // The click listener is set once per holder at creation. It reports the row view, not
            // a position or string, so the receiver must identify the tapped image from that view.
            this.imageView.setOnClickListener(new SignatureClickListener(listener, itemView));
        }

        public final ImageView getImageView() {
            return this.imageView;
        }
    }
}
