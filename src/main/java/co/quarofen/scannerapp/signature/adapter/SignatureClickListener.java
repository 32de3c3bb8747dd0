/*
 * Forwards a tap to the signature listener, passing the row view it was built with and ignoring
 * the clicked view.
 */
package co.quarofen.scannerapp.signature.adapter;

import android.view.View;

final class SignatureClickListener implements View.OnClickListener {
    final SignatureAdapter.OnSignClickListener listener;
    final View itemView;
    @Override
    public final void onClick(View it) {
        this.listener.onSignClicked(this.itemView);
    }

    SignatureClickListener(SignatureAdapter.OnSignClickListener listener, View itemView) {
        this.listener = listener;
        this.itemView = itemView;
    }
}
