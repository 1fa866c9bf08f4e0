/*
 * Save button of TagOptionsDialog. It reads the dialog's name field, sets a nonempty name on the
 * dialog's shared TagData, writes that through the dialog's store and broadcasts with the tag's
 * address and a value of 0.
 */
package com.welvadex.teddytag;

import android.content.DialogInterface;

/**
 * Stores the name typed in the dialog and tells the list with ACTION_CHANGE_TAG_NAME. An empty
 * name changes nothing.
 */
final class TagNameConfirmListener implements DialogInterface.OnClickListener {
    final TagOptionsDialog dialog;

    TagNameConfirmListener(TagOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String name = this.dialog.nameText.getText().toString();
        // Only length is checked, so a name of spaces counts as nonempty and is saved.
        if (name.length() > 0) {
            this.dialog.tag.setName(name);
            this.dialog.tagDataSource.updateTag(this.dialog.tag);
            this.dialog.broadcast("com.arditech.findmystuff.ACTION_CHANGE_TAG_NAME", this.dialog.tag.getAddress(), 0);
        }
    }
}
