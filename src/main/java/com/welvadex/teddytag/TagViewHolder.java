/*
 * A plain bag of fields filled once for each row; ConnectClickListener swaps connectButton for
 * settingButton through it.
 */
package com.welvadex.teddytag;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one list row, kept in the row's tag so a recycled row needs no lookups.
 */
final class TagViewHolder {
    Button findButton;
    ImageView tagImage;
    TextView nameText;
    Button connectButton;
    Button settingButton;
    ImageView signalBar;
}
