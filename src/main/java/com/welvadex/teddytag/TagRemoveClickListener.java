/*
 * Removes the dialog's tag on click: sets its database state to 0, deletes it through the data
 * source, broadcasts ACTION_REMOVE_TAG with its address and 0, and then dismisses the dialog.
 */
package com.welvadex.teddytag;

import android.view.View;

final class TagRemoveClickListener implements View.OnClickListener {
    final TagOptionsDialog dialog;

    TagRemoveClickListener(TagOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.tag.setDatabaseState(0);
        this.dialog.tagDataSource.deleteTag(this.dialog.tag);
        this.dialog.broadcast("com.arditech.findmystuff.ACTION_REMOVE_TAG", this.dialog.tag.getAddress(), 0);
        this.dialog.alertDialog.dismiss();
    }
}
