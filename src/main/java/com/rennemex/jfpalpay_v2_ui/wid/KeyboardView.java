/*
 * Builds the PIN pad in code: the keys fill rows of three in the order given, the delete key goes
 * at the end of the last row, and one listener gets the clicks with each key's position.
 */
package com.rennemex.jfpalpay_v2_ui.wid;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;

/**
 * 数字密码键盘：按给定顺序排列的 10 个数字键（3 列），末行为删除键。数字键的 id 为其位置（1 起），
 * tag 为其数字。
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {

    public interface KeyboardListener {
        /**
         * @param text  键上的数字
         * @param alpha 键的位置（0 起）
         */
        void onKeyClick(View v, String text, int alpha);

        void onDelete();
    }

    private KeyboardListener listener;
    private final View deleteKey;

    public KeyboardView(Context context, String[] keys) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        // With ten keys the rows hold 3, 3, 3 and 1: the tenth key starts a row at i = 9, gets a
        // blank key before it and the delete key after it, which fills that row.
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = addRow(context);
            }
            // the last key sits in the middle of the last row
            if (i == keys.length - 1 && i % 3 == 0) {
                // The blank filler has no click listener, so it never reaches onClick.
                row.addView(key(context, ""));
            }
            TextView key = key(context, keys[i]);
            // onClick subtracts 1 from the id, so the ninth key, with id 9, reports position 8.
            key.setId(i + 1);
            key.setTag(keys[i]);
            key.setOnClickListener(this);
            row.addView(key);
        }
        deleteKey = key(context, context.getString(R.string.sdk_ui_keyboard_delete));
        deleteKey.setOnClickListener(this);
        row.addView(deleteKey);
    }

    private LinearLayout addRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static TextView key(Context context, String text) {
        TextView key = new TextView(context);
        key.setText(text);
        key.setTextSize(24);
        key.setGravity(Gravity.CENTER);
        key.setTextColor(Color.BLACK);
        key.setPadding(0, 24, 0, 24);
        key.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return key;
    }

    public void setOnclickListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that come before setOnclickListener is called are dropped.
        if (listener == null) {
            return;
        }
        // The delete key is told apart by reference, and every other clickable key is a digit key
        // whose text is its digit.
        if (v == deleteKey) {
            listener.onDelete();
        } else {
            listener.onKeyClick(v, ((TextView) v).getText().toString(), v.getId() - 1);
        }
    }
}
