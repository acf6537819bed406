/*
 * Collects the user's phone number, stores it under LOGIN with a time in seconds, sends a register
 * command through TCP and moves on to ActivationActivity2. MainActivity sends the user here while
 * neither ID nor LOGIN is stored. Once LOGIN is set, MainActivity routes to ActivationActivity2
 * instead. onResume and onPause keep C.isInBackground in step with this screen.
 */
package com.raldatro.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.raldatro.chat.util.ContactParser;
import com.raldatro.chat.util.TCP;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends Activity {

	private static String tag = "ActivationActivity";
	SharedPreferences pref;
	EditText regPhone;
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);
		regPhone = (EditText) findViewById(R.id.regPhone);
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

	public void continueClick(View v)
	{
		// cleanPhone keeps only digits, so "+7 (12) 34" becomes "71234"; input with no digits
		// gives "".
		String phone = ContactParser.cleanPhone(regPhone.getText() + "");

		// The checks run in order: no digits ends the tap silently, no network or a poor
		// connection each show an alert and stay on this screen.
		if(phone.length() == 0) return;
		else if(!TCP.isNetAvailable(context)) showAlert(R.string.noInternet);
		else if(!TCP.isConnected(context)) showAlert(R.string.noInternetpoor);
		else
		{
			// LOGIN_TIME is stored in seconds, while the message's time below is in milliseconds.
			long time = System.currentTimeMillis() / 1000L;
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("LOGIN", phone);
			editor.putLong("LOGIN_TIME", time);
			// commit writes at once, so LOGIN is already stored when ActivationActivity2 starts.
			editor.commit();

			JSONObject msg = new JSONObject();
			try {
				msg.put("cmd", "register");
				msg.put("phone", phone);
				msg.put("time", System.currentTimeMillis());
				msg.put("key", C.API_KEY);
				TCP.send(context, 1, String.valueOf(msg), tag);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The next screen opens even when building the JSON threw and nothing was sent.
			startActivity(new Intent(context, ActivationActivity2.class));
			finish();
		}
	}

	private void showAlert(int message)
	{
		// The OK button's listener is empty, so the dialog only dismisses.
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(message)
			.setIcon(R.mipmap.ic_launcher)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}
}
