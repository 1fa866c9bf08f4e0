/*
 * On click, gives the dialog's tag symbol 4, shows symbol 4 in the dialog and broadcasts
 * ACTION_TAG_SYMBOL_CHANGED with the tag's address and 4.
 */
package com.welvadex.teddytag;

import android.view.View;

final class TagSymbolClickListener4 implements View.OnClickListener {
    final TagOptionsDialog dialog;

    TagSymbolClickListener4(TagOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.tag.setTagSymbol(4);
        this.dialog.showSymbol(4);
        this.dialog.broadcast("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", this.dialog.tag.getAddress(), 4);
    }
}
