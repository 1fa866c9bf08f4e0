/*
 * Handles the connect button of an unsaved row. The tag is written to the activity's store before
 * the row's buttons change and before the broadcast goes out, so the record exists by the time the
 * connection request carrying its address is sent.
 */
package com.welvadex.teddytag;

import android.content.Intent;
import android.view.View;

/**
 * Saves a found tag, swaps its connect button for settings and asks for its connection through
 * ACTION_GATT_CONNECT_TAG.
 */
final class ConnectClickListener implements View.OnClickListener {
    private final TagData tag;
    private final TagViewHolder holder;
    /**
     * Reached only for its activity, whose tag store and sendBroadcast both come from it.
     */
    final DeviceListAdapter adapter;

    ConnectClickListener(DeviceListAdapter adapter, TagData tag, TagViewHolder holder) {
        this.adapter = adapter;
        this.tag = tag;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.activity.tagStore.saveTag(this.tag);
        // The row is switched in place on the holder's own views; the list is not refreshed.
        this.holder.connectButton.setVisibility(View.GONE);
        this.holder.settingButton.setVisibility(View.VISIBLE);
        Intent intent = new Intent("com.arditech.findmystuff.ACTION_GATT_CONNECT_TAG");
        // The receiver gets only the tag's address, not the TagData object.
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", this.tag.getAddress());
        this.adapter.activity.sendBroadcast(intent);
    }
}
