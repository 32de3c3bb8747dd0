package co.quarofen.scannerapp.signature.adapter;

import android.view.View;

/**
 * Reports the row view captured at creation and ignores the clicked view; the callback parameter
 * named imageView receives the row.
 */
final class SignatureClickListener implements View.OnClickListener {
    final SignatureAdapter.OnSignClickListener val$listener;
    final View val$itemView;
    @Override
    public final void onClick(View it) {
        this.val$listener.onSignClicked(this.val$itemView);
    }

    SignatureClickListener(SignatureAdapter.OnSignClickListener listener, View itemView) {
        this.val$listener = listener;
        this.val$itemView = itemView;
    }
}
