package com.raldatro.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The message entry; ChatActivity.EmojiEditTextNow holds the smiles added to it since it was made. */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The list is static, so making a second entry also clears the record kept for the first.
		ChatActivity.EmojiEditTextNow.clear();
	}
}
