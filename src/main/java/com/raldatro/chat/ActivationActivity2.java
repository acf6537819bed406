/*
 * Verifies the code the user types on the second activation screen by sending a "verify" command
 * over TCP and waiting for the reply as a broadcast. sendMsg checks the network and the
 * connection, then builds JSON from the typed code and the phone number stored under "LOGIN". The
 * receiver is registered in onResume and removed in onPause; it stores ID and TOKEN and opens the
 * profile screen on success, or shows an error on failure. noSMS either goes back to the first
 * activation screen once blockTime seconds have passed since "LOGIN_TIME", or shows a wait panel
 * with a countdown that a shared static Timer updates once a second.
 */
package com.raldatro.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatro.chat.db.DataBaseAdapter;
import com.raldatro.chat.util.TCP;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity2 extends Activity {

	/**
	 * Passed as the last argument of TCP.send so the outgoing message carries this screen's name.
	 */
	private static String tag = "ActivationActivity2";
	DataBaseAdapter db;
	SharedPreferences pref;
	EditText regToken;
	/**
	 * Holds the single action "Async", added in onCreate before onResume registers the receiver
	 * with it.
	 */
	IntentFilter filter = new IntentFilter();
	Context context = this;

    /**
     * Seconds the user must wait after LOGIN_TIME before asking for a new code. LOGIN_TIME is
     * compared with currentTimeMillis()/1000, so it is stored in seconds; 900 is 15 minutes.
     */
    private Integer blockTime = 900;

	/**
	 * Static, so all instances share it; noSMS replaces it because a cancelled Timer cannot
	 * schedule new tasks.
	 */
	private static Timer timer = new Timer();
	/**
	 * Decides what Back does: true while the countdown panel is shown.
	 */
	boolean isWaiting = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			
			// Only type 2 extras carry a server message; getInt gives 0 when the key is absent, so
			// such intents are ignored.
			if(bundle.getInt("type") == 2) {
				String msg =  bundle.getString("msg");
				C.log("msg:" + msg);
				
				try {
					JSONObject msgjs = new JSONObject(msg);
					// Replies to other commands, or replies without "success", fall through.
					// "success" is compared as a string, so any value other than "true" or "false"
					// changes nothing.
					if (msgjs.has("cmd") && msgjs.has("success") && msgjs.getString("cmd").equals("verify"))
					{
						if(msgjs.getString("success").equals("true"))
						{
							// commit() writes synchronously, so the values are stored before the
							// profile screen starts.
							SharedPreferences.Editor editor1 = pref.edit();
							editor1.putString("ID", msgjs.getString("id"));
							editor1.putString("TOKEN", msgjs.getString("token"));
							editor1.putBoolean("NICKA", true);
							editor1.commit();
							
							C.log("ID:" + msgjs.getString("id"));
							
							Intent it1 = new Intent(getApplicationContext(), MyProfileActivity.class);
							// NEW_TASK is needed because the intent is started with the
							// application context rather than the activity.
							it1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        startActivity(it1);
							finish();
						}
						else if(msgjs.getString("success").equals("false"))
						{
							TextView aa2 = (TextView) findViewById(R.id.aa2);
					    	aa2.setText(getResources().getString(R.string.aa18));
							aa2.setTextColor(getResources().getColor(R.color.red1));
							
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.aa18), Toast.LENGTH_SHORT).show();
						}
					}
					
				} catch (JSONException e) {
					// Malformed JSON is only logged and the screen stays as it was.
					e.printStackTrace();
				}
			}			
		}
	};
	
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.activity_activation2);
	        
	        regToken = ((EditText) findViewById(R.id.regToken));
			regToken.setSingleLine(true);
			regToken.setImeOptions(EditorInfo.IME_ACTION_DONE);
			regToken.setImeActionLabel(getResources().getString(R.string.send), 
			        EditorInfo.IME_ACTION_DONE);
			// Pressing Done on the keyboard sends the code, the same as the continue button;
			// returning true consumes every editor action.
			regToken.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        // Masking strips option flags, so IME_ACTION_DONE still matches when extra
			        // bits are set.
			        int result = actionId & EditorInfo.IME_MASK_ACTION;
			        
			    	switch(result) {
			            case EditorInfo.IME_ACTION_DONE:
			            	sendMsg();
		                break;
			            default:
			        }
			        return true;
			    }
			});
	        
	        filter.addAction("Async");
	        
	    	db = new DataBaseAdapter(this);
	    	pref = PreferenceManager.getDefaultSharedPreferences(this);
	    	
	    	((TextView) findViewById(R.id.aa22)).setPaintFlags(((TextView) findViewById(R.id.aa22)).getPaintFlags()
	    			| Paint.UNDERLINE_TEXT_FLAG); 
	    }
	    
	    @Override
		protected void onResume( )
		{
			C.isInBackground = false;
			super.onResume();
			TCP.isTCPRunning(context);
			// The receiver only listens while the screen is visible; a reply that arrives while
			// paused is not seen here.
			registerReceiver( receiver, filter );
		}
		@Override
		protected void onPause( )
		{
			C.isInBackground = true;
			super.onPause();
			unregisterReceiver( receiver );
		}


	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        return true;
	    }
	    
	    public void continueClick2(View v)
	    {
	    	sendMsg();
	    }
	    
	    private void sendMsg()
	    {
	    	// Concatenation turns the Editable into a plain String.
	    	String token = regToken.getText() + "";
	    	
	    	// An empty code sends nothing and shows nothing. Network availability is checked
	    	// before the TCP connection, and both dialogs' OK buttons only close them.
	    	if(token.length() == 0)  return;
	    	else if(!TCP.isNetAvailable(context))
	    	{
	    		new AlertDialog.Builder(this)
	    		   .setTitle(R.string.app_name)
	    		   .setMessage(R.string.noInternet)
	    		   .setIcon(R.mipmap.ic_launcher)
	    		   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    		       public void onClick(DialogInterface dialog, int whichButton) {
	    		           
	    		       }
	    		   })
	    		   .show();
	    	}
	    	else if(!TCP.isConnected(context))
	    	{
	    		new AlertDialog.Builder(this)
 		   .setTitle(R.string.app_name)
 		   .setMessage(R.string.noInternetpoor)
 		   .setIcon(R.mipmap.ic_launcher)
 		   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
 		       public void onClick(DialogInterface dialog, int whichButton) {
 		           
 		       }
 		   })
 		   .show();
	    	}
    		else
    		{
    			// Shows a pending status in green; the receiver overwrites it when a failed reply
    			// arrives.
    			TextView aa2 = (TextView) findViewById(R.id.aa2);
    	    	aa2.setText(getResources().getString(R.string.aa13));
    			aa2.setTextColor(Color.parseColor("#009933"));
    			
		    	JSONObject msg = new JSONObject();
		    	try {
		    		
				C.log("token:" + token);
					msg.put("cmd", "verify");
					// Falls back to an empty phone number if LOGIN was never stored.
					msg.put("phone", pref.getString("LOGIN", ""));
					msg.put("code", token);
					// The timestamp is in milliseconds, unlike LOGIN_TIME, which is in seconds.
					msg.put("time", System.currentTimeMillis());
					msg.put("key", C.API_KEY);
					
					TCP.send(context, 1, String.valueOf(msg), tag);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
	    }

		public void noSMS(View v)
	    {
			// Example: with LOGIN_TIME 1000 and the current time 1950 s, 950 > 900, so the first
			// screen opens; at 1500 s the result is 500, so the countdown starts. A missing
			// LOGIN_TIME defaults to 0 and always relaunches.
			if ((System.currentTimeMillis() / 1000L) - pref.getLong("LOGIN_TIME", 0) > blockTime)
			{
				launchActivationActivity();
			}
			else
			{
				// Cancels any running countdown first, so repeated taps never leave two timers
				// ticking.
				timer.cancel();
				timer = new Timer();
				// With a 0 delay the first tick runs at once, then it repeats every 1000 ms.
				timer.scheduleAtFixedRate(new refreshCounterTimer(), 0, 1000);
				isWaiting = true;
				((RelativeLayout) findViewById(R.id.wait_cont)).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.code_cont)).setEnabled(false);
				((EditText) findViewById(R.id.regToken)).setEnabled(false);
				((Button) findViewById(R.id.continueButton2)).setEnabled(false);
			}
	    }

		private void launchActivationActivity()
		{
			// Clears the stored phone number before going back to the screen that asks for it.
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("LOGIN", "");
			editor.commit();
			
			Intent it1 = new Intent(getApplicationContext(), ActivationActivity.class);
			it1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it1);
			finish();
		}
		
		private void refreshCounter()
		{
			// Despite its name, this holds the seconds elapsed since LOGIN_TIME.
			String secondsLeftLong = String.valueOf((System.currentTimeMillis() / 1000L) - pref.getLong("LOGIN_TIME", 0));
			// Example: 500 s elapsed leaves 400, so mins = 6 and seconds = 40, shown as "06:40".
			// secondsLeft/60 is already integer division, and below 60 mins stays 0.
			Integer secondsLeft = blockTime - Integer.valueOf(secondsLeftLong);
			double mins = 0;
			if(secondsLeft >= 60) mins = Math.floor(secondsLeft / 60);
			double seconds = secondsLeft - (60 * mins);
			
			final String minsF = Math.round(mins) + "";
			final String secondsF = Math.round(seconds) + "";
			
			// Ticks run on the Timer's thread, so the views are changed on the UI thread.
			runOnUiThread(new Runnable() {
	            public void run() {
	                
	    			// When both parts reach zero or go below it, the countdown stops and the first
	    			// screen opens; the label is still set after that.
	    			if(Integer.valueOf(minsF) <= 0 && Integer.valueOf(secondsF) <= 0) 
	    			{
	    				// Countdown finished, stop ticking
	    				timer.cancel();
	    				hideWaiting();
	    				launchActivationActivity();
	    			}
	    			((TextView) findViewById(R.id.time_left)).setText((minsF.length() == 1 ? ("0" + minsF) : minsF) +":"+ (secondsF.length() == 1 ? ("0" + secondsF) : secondsF));
	            }
	        });
		}
		
		/**
		 * Undoes the panel and the disabled controls set up in noSMS.
		 */
		private void hideWaiting()
		{
			((RelativeLayout) findViewById(R.id.wait_cont)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.code_cont)).setEnabled(true);
			((EditText) findViewById(R.id.regToken)).setEnabled(true);
			((Button) findViewById(R.id.continueButton2)).setEnabled(true);
		}

	    @Override
	    public void onBackPressed() {
			// While waiting, Back only stops the countdown and stays on this screen.
			if (isWaiting)
			{
				isWaiting = false;
				timer.cancel();

				hideWaiting();
			}
			else
			{
				finish();
			}
	    }

		@Override
		protected void onDestroy()
		{
			super.onDestroy();
			// Stops the shared timer so no tick touches the views of a destroyed activity.
			timer.cancel();
		}

		/**
		 * Runs on the Timer's background thread each second and hands off to refreshCounter.
		 */
		private class refreshCounterTimer extends TimerTask
		{
			@Override
			public void run()
			{
				refreshCounter();
			}
		}
	
}
