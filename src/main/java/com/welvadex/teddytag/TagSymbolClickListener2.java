/*
 * On click, gives the dialog's tag symbol 2, shows symbol 2 in the dialog and broadcasts
 * ACTION_TAG_SYMBOL_CHANGED with the tag's address and 2.
 */
package com.welvadex.teddytag;

import android.view.View;

final class TagSymbolClickListener2 implements View.OnClickListener {
    final TagOptionsDialog dialog;

    TagSymbolClickListener2(TagOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.tag.setTagSymbol(2);
        this.dialog.showSymbol(2);
        this.dialog.broadcast("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", this.dialog.tag.getAddress(), 2);
    }
}
