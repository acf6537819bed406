/*
 * Asks for a nickname, stores it trimmed under NICK and returns to MainActivity, which routes here
 * while NICK is empty.
 */
package com.raldatro.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.raldatro.chat.util.TCP;

public class MyProfileActivity extends Activity {

	SharedPreferences pref;
	EditText nickText;
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		nickText = (EditText) findViewById(R.id.nickText);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume( )
	{
		C.isInBackground = false;
		super.onResume();
		TCP.isTCPRunning(context);
	}
	@Override
	protected void onPause( )
	{
		C.isInBackground = true;
		super.onPause();
	}

	public void saveClick(View v)
	{
		// Trimming means input of only spaces counts as empty, and the tap does nothing.
		String nick = (nickText.getText() + "").trim();
		if(nick.length() == 0) return;

		SharedPreferences.Editor editor = pref.edit();
		editor.putString("NICK", nick);
		// commit writes at once, so MainActivity finds NICK set and shows the chat list instead of
		// routing back here.
		editor.commit();

		startActivity(new Intent(context, MainActivity.class));
		finish();
	}
}
