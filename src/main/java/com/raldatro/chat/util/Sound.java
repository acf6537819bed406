/*
 * Plays feedback for a numeric event type, at most once per second: optional vibration, then
 * either bundled sounds (prefSt3 on) or ringtone URIs chosen in settings. playSound keeps one
 * shared static player and releases the previous one before starting another.
 */
package com.raldatro.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;

public class Sound 
{
    private static MediaPlayer mMediaPlayer;
    private static boolean playing = false;
    /**
     * Time of the last accepted request in ms; starting at 0 lets the first call pass.
     */
    private static Long soundTimeRequest = 0L;
    
    public static void Play(Context context,int t)
    {
    	//only allow 1 play in a second
    	if ((System.currentTimeMillis() - soundTimeRequest) >= 1000) {
    		// The stamp is taken before any work, so a call 999 ms later is dropped entirely,
    		// vibration included.
    		soundTimeRequest = System.currentTimeMillis();
    	
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
              
            // Vibrates for types below 5, so type 5 never vibrates.
            if(pref.getBoolean("vibrate",false) && t < 5) vibrate(context,0);
          
            // This branch has no case for type 3, so an open-chat message only vibrates here.
            if(pref.getBoolean("prefSt3", true)){
            	switch(t){	
	                case 1:    	
	                	// The raw sound is looked up by name; each play gets its own player,
	                	// released when it finishes.
	                	int resID = context.getResources().getIdentifier("alleyesonme", "raw", context.getPackageName());
	                	MediaPlayer mediaPlayer = MediaPlayer.create(context, resID);
	                	mediaPlayer.start();
	                	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                		public void onCompletion(MediaPlayer mp) { mp.release(); }
	                	});
	                    break;
	                case 2:
	                	// Type 2 is a 200 ms acknowledgement tone on the music stream.
	                	ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 300);
	                	toneG.startTone(ToneGenerator.TONE_PROP_ACK, 200);
	                    break;
	                case 5:
	                	// Type 5 is a 30 ms tone, gated by prefSt2.
	                	if(pref.getBoolean("prefSt2", true)){	
		                	ToneGenerator toneG3 = new ToneGenerator(AudioManager.STREAM_MUSIC, 30);
		                	toneG3.startTone(ToneGenerator.TONE_PROP_ACK, 30);
				        }
	                	break;
	                   
	            }
            } else {
		        
            	switch(t){
    	            case 1:
    	            	// Types 1 and 3 read separate ringtone preferences.
    	            	String alarms = pref.getString("notification_sound1", "default ringtone");
    	                Uri uri = Uri.parse(alarms);
    	                Sound.playSound(context, uri);
    	                break;
    	            case 2:
    	            	ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 300);
    	            	toneG.startTone(ToneGenerator.TONE_PROP_ACK, 200);
    	                break;
    	            case 3:
    	            	String alarms3 = pref.getString("notification_sound2", "default ringtone");
    	                Uri uri3 = Uri.parse(alarms3);
    	                Sound.playSound(context, uri3);
    	                break;
    	            case 5:
    	            	if(pref.getBoolean("prefSt2", true)){	
    	                	ToneGenerator toneG3 = new ToneGenerator(AudioManager.STREAM_MUSIC, 30);
    	                	toneG3.startTone(ToneGenerator.TONE_PROP_ACK, 30);
    			        }
    	                break;
    	               
    	        }
		        
            }
        
        } // throttle end
        
    }
    
    private static void playSound(Context context, Uri alert) 
    {
        // playing is set after a start and stays true, so after the first play each call releases
        // the previous player first.
        if(playing) mMediaPlayer.release();
        
        mMediaPlayer = new MediaPlayer();
        
        // Any failure is swallowed, so a bad URI plays nothing.
        try 
        {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            
            // Nothing plays while the alarm stream is muted; the player is then left unprepared
            // and playing is unchanged.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) 
            {
            	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                
                playing = true;
            }
        }
        catch (IOException e)
        {} catch (Exception ee){}
    }
            
    /**
     * t is ignored; every call vibrates for 300 ms.
     */
    public static void vibrate(Context context,int t)
    {    	
    	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    	v.vibrate(300); 
    }
}
