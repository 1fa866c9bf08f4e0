/*
 * The address is stored in the activity before the picker starts, so the result handler knows
 * which tag the pick belongs to. Once the picker has been started, the options dialog is
 * dismissed.
 */
package com.welvadex.teddytag;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

/**
 * Opens the system ringtone picker for the dialog's tag. The list stores the pick in
 * onActivityResult, request 1, for selectedAddress.
 */
final class TagRingtoneClickListener implements View.OnClickListener {
    final TagOptionsDialog dialog;

    TagRingtoneClickListener(TagOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.activity.selectedAddress = this.dialog.tag.getAddress();
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Preselects the tag's current ringtone in the picker; test tags carry the default
        // ringtone URI.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(this.dialog.tag.getRingtoneUri()));
        this.dialog.activity.startActivityForResult(intent, 1);
        // Dismissed after startActivityForResult; nothing here shows the dialog again.
        this.dialog.alertDialog.dismiss();
    }
}
