package com.raldatro.chat.util;

import android.app.Activity;
import android.os.Bundle;

import com.raldatro.chat.MainActivity;

/** Opened by a notification (extras ChatActivity="1", user1 the chat id): opens that chat. */
public class ChatNotificationReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if("1".equals(getIntent().getStringExtra("ChatActivity")))
			MainActivity.openChat(this, getIntent().getStringExtra("user1"));
		// This screen always closes without a UI. Without ChatActivity="1" it just finishes.
		finish();
	}
}
