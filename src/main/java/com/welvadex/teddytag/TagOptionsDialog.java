/*
 * The caller sets the tag with setTag before show. show inflates the layout, gives each button a
 * listener holding a back reference to this object, and builds the AlertDialog. Those listeners
 * reach straight into the package-visible tag, tagDataSource, alertDialog and nameText fields, so
 * alertDialog exists only from show until release. update is for tag state changes; release is for
 * when the owner goes away.
 */
package com.welvadex.teddytag;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

/**
 * The options of one ready tag: its symbol, name and ringtone, and its removal. Changes are stored
 * at once and told to the list by broadcast.
 */
public final class TagOptionsDialog {
    /**
     * Indexed by tag symbol minus one: symbol 1 gives teddy_blue_large and symbol 5 gives
     * male_symbol_large.
     */
    private static final int[] SYMBOL_IMAGES = {
        R.drawable.teddy_blue_large, R.drawable.teddy_orange_large, R.drawable.phone_symbol_large,
        R.drawable.backpack_symbol_large, R.drawable.male_symbol_large
    };

    final DeviceListActivity activity;
    /**
     * The same object the listeners change, so a new name or symbol is already on it before it is
     * stored.
     */
    TagData tag;
    /**
     * The store singleton, taken once at construction; every change here and in the listeners goes
     * through it.
     */
    DeviceDbAdapter tagDataSource;
    /**
     * Null before show and after release; update and release both check this.
     */
    AlertDialog alertDialog;
    /**
     * Assigned in show and read by TagNameConfirmListener when Save is pressed.
     */
    EditText nameText;
    private TagListener listener;
    private int mode;

    TagOptionsDialog(DeviceListActivity activity) {
        this.activity = activity;
        this.tagDataSource = DeviceDbAdapter.getInstance();
    }

    final void setListener(TagListener listener) {
        this.listener = listener;
    }

    final void setTag(TagData tag) {
        this.tag = tag;
    }

    final void setMode(int mode) {
        this.mode = mode;
    }

    final void show(View anchor) {
        View view = activity.getLayoutInflater().inflate(R.layout.tag_options_dialog, null);
        view.setOnClickListener(new NoOpClickListener(this));
        view.findViewById(R.id.btn_symbol_1).setOnClickListener(new TagSymbolClickListener1(this));
        view.findViewById(R.id.btn_symbol_2).setOnClickListener(new TagSymbolClickListener2(this));
        view.findViewById(R.id.btn_symbol_3).setOnClickListener(new TagSymbolClickListener3(this));
        view.findViewById(R.id.btn_symbol_4).setOnClickListener(new TagSymbolClickListener4(this));
        view.findViewById(R.id.btn_symbol_5).setOnClickListener(new TagSymbolClickListener5(this));
        view.findViewById(R.id.btn_ringtone).setOnClickListener(new TagRingtoneClickListener(this));
        view.findViewById(R.id.btn_remove_tag).setOnClickListener(new TagRemoveClickListener(this));
        nameText = view.findViewById(R.id.edit_tag_name);
        // Prefilled with the current name, so Save with the text untouched stores the same name
        // again.
        nameText.setText(tag.getName());
        alertDialog = new AlertDialog.Builder(activity).setTitle(R.string.tag_options).setView(view)
                .setPositiveButton(R.string.save, new TagNameConfirmListener(this)).create();
        // Guards the array index: symbol 0 or 6 sets no icon, where SYMBOL_IMAGES[-1] or
        // SYMBOL_IMAGES[5] would throw.
        if (tag.getTagSymbol() >= 1 && tag.getTagSymbol() <= SYMBOL_IMAGES.length) {
            alertDialog.setIcon(SYMBOL_IMAGES[tag.getTagSymbol() - 1]);
        }
        alertDialog.show();
    }

    /**
     * Closes the dialog once its tag is no longer ready
     */
    final void update() {
        // Dismisses only a dialog that is showing, once its tag leaves DEVICE_READY_TO_USE, for
        // example after the tag drops its link.
        if (alertDialog != null && alertDialog.isShowing() && tag.getDeviceState() != DeviceStatus.DEVICE_READY_TO_USE) {
            alertDialog.dismiss();
        }
    }

    final void release() {
        if (alertDialog != null) {
            // Nulling the field makes a second release, or a later update, do nothing.
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Stores the symbol already set on the tag and shows it as the dialog's icon
     */
    final void showSymbol(int symbol) {
        // The caller must have set the symbol on the tag already, must pass 1 to 5, and must call
        // after show, since alertDialog is used unchecked.
        tagDataSource.updateTag(tag);
        alertDialog.setIcon(SYMBOL_IMAGES[symbol - 1]);
    }

    /**
     * Both extras are always sent; a name change passes 0 as the additional value.
     */
    final void broadcast(String action, String address, int value) {
        Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", address);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", value);
        activity.sendBroadcast(intent);
    }
}
