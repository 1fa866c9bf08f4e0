/*
 * Click handler for TagOptionsDialog that ignores every click; it keeps the dialog reference but
 * never uses it.
 */
package com.welvadex.teddytag;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    final TagOptionsDialog dialog;

    NoOpClickListener(TagOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
    }
}
