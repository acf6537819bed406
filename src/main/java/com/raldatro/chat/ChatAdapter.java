/*
 * Builds one chat row per position for a list; the Long items are ignored for display. Each row's
 * content comes from parallel lists in ChatStruct indexed by position: type, text, id, user, time,
 * report, color, head and selected. getView inflates a fresh layout by type. It fills location and
 * contact rows from newline-separated text, gives audio rows a play toggle with a polled progress
 * bar, shows image rows from imageCache, and shows text with smileys for the rest. The avatar,
 * image and name caches are static and shared by every adapter; each constructor replaces the two
 * bitmap caches.
 */
package com.raldatro.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldatro.chat.db.DataBaseAdapter;
import com.raldatro.chat.ui.RoundedImageView;
import com.raldatro.chat.util.ContactParser;
import com.raldatro.chat.util.ImageStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends ArrayAdapter<Long> implements MediaPlayer.OnCompletionListener,SeekBar.OnSeekBarChangeListener {
	private final Context context;
	DataBaseAdapter db;
	/**
	 * Static but rebuilt by every constructor, so bitmaps cached by an earlier adapter are
	 * dropped.
	 */
	private static LruCache<String, Bitmap> avatarCache;
	private static LruCache<Long, Bitmap> imageCache;
	/**
	 * Keyed by the numeric user key; nothing in this class clears it, so a name stays cached once
	 * it is resolved.
	 */
	private static LongSparseArray<String> nameCache = new LongSparseArray<String>();
	private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>();
	 private Handler seekh;
	 private Utilities utils;
	 /**
	  * A single static flag for all audio rows and adapters, so only one play/stop state exists at
	  * a time.
	  */
	 private static Boolean playing = false;
	 SeekBar audioProgressBarG;
	 
		public ImageLoader imageLoader;
		
		MediaPlayer mp;

	ChatStruct cs;
	
	public ChatAdapter(Context context, ChatStruct cs, List<Long> objects) {
		// The first chatListView entry is given as the layout resource, but getView inflates its
		// own layouts.
		super(context, cs.chatListView.get(0), objects);
		this.context = context;
		this.cs = cs;
		playing = false;
		
		// Maximum heap size in kilobytes
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		
		// Sizes are in KB on both sides. Example: a 64 MB heap gives maxMemory 65536 and cacheSize
		// 8192 KB; a 400x400 ARGB_8888 bitmap (640000 bytes) counts as 625.
		avatarCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
		
		imageCache = new LruCache<Long, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Long key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {  
		 // convertView is not reused, so every call inflates a new row.
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
		 final ViewHolder holder = new ViewHolder();
		 
		 View rowView;
		 
		 // Pick the row layout by message type
		 switch(cs.chatListType.get(position))
		 {
			 // Types 1-4, 10 and any unknown type share the plain message layout.
			 case 9: rowView = inflater.inflate(R.layout.ac_img, parent, false); break; 
			 case 8: rowView = inflater.inflate(R.layout.ac_rec, parent, false); break; 
			 case 7: rowView = inflater.inflate(R.layout.ac_cnt, parent, false); break; 
			 case 6: rowView = inflater.inflate(R.layout.ac_map, parent, false); break;
			 case 4: rowView = inflater.inflate(R.layout.ac_msg, parent, false); break; 
			 case 10: rowView = inflater.inflate(R.layout.ac_msg, parent, false); break;
			 case 3: rowView = inflater.inflate(R.layout.ac_msg, parent, false); break;
			 case 2: rowView = inflater.inflate(R.layout.ac_msg, parent, false); break;
			 case 1: rowView = inflater.inflate(R.layout.ac_msg, parent, false); break; 
			 default: rowView = inflater.inflate(R.layout.ac_msg, parent, false); break; 
		 }
		 
		// Context menu highlight
		if(cs.contextMenu && cs.chatListSelected.get(position)) {
			rowView.setBackgroundColor(context.getResources().getColor(R.color.lightSel));
			rowView.setAlpha(0.6f);
		} else {
			rowView.setBackgroundColor(context.getResources().getColor(cs.chatListColor.get(position) == 0 ? R.color.lightGraybg : R.color.lightBluebg));
			rowView.setAlpha(1.0f);
		}
		
		// Report things
		holder.chatReport = (ImageView) rowView.findViewById(R.id.chatReport);
		// Report value 1 or 2 chooses a check icon; any other value leaves the layout's default
		// image.
		switch(cs.chatListReport.get(position)){
		 	case 1: holder.chatReport.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_check1)); break;
			case 2: holder.chatReport.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_check2)); break;
			default: 
		}

		if(cs.chatListType.get(position) == 6) {
			
			ImageView chatCntI = (ImageView) rowView.findViewById(R.id.chatCntI);
			TextView chatCntH = (TextView) rowView.findViewById(R.id.chatCntH);
			TextView chatCntB = (TextView) rowView.findViewById(R.id.chatCntB);
			 
			// These titles go to QRparser with '\n' as the separator; only keys present in the
			// returned map fill the views.
			String[] titlesArr = new String[4];
			titlesArr[0] = "LAT:";
			titlesArr[1] = "LON:";
			titlesArr[2] = "ADDR1:";
			titlesArr[3] = "ADDR2:";
			
			ContactParser cpqr = new ContactParser();
	    	Map<String, String> map = cpqr.QRparser(titlesArr, cs.chatList.get(position), '\n');
	    	
	    	String lat = "";
	    	String lon = "";
	    	if(map.containsKey("ADDR1:"))
	    		chatCntB.setText(map.get("ADDR1:"));
	    	if(map.containsKey("ADDR2:"))
	    		chatCntH.setText(map.get("ADDR2:"));
	    	// lat and lon stay empty unless both keys are present.
	    	if(map.containsKey("LAT:") && map.containsKey("LON:")) {
	    		lat = map.get("LAT:");
	    		lon = map.get("LON:");
	    	}
			
			chatCntH.setOnClickListener(new mapListener(lat, lon));
	    	chatCntI.setOnClickListener(new mapListener(lat, lon));
	    	chatCntB.setOnClickListener(new mapListener(lat, lon));
	    	
		} else if(cs.chatListType.get(position) == 7) {
			
			TextView chatCntH = (TextView) rowView.findViewById(R.id.chatCntH);
	    	TextView chatCntB = (TextView) rowView.findViewById(R.id.chatCntB);
	    	 
			String[] titlesArr = new String[4];
			titlesArr[0] = "N:";
			titlesArr[1] = "TEL:";
			titlesArr[2] = "ADR:";
			titlesArr[3] = "EMAIL:";
			
			ContactParser cpqr = new ContactParser();
	    	Map<String, String> contact = cpqr.QRparser(titlesArr, cs.chatList.get(position), '\n');
	    	
	    	if(contact.containsKey("TEL:"))
	    		chatCntB.setText(contact.get("TEL:"));
	    	if(contact.containsKey("N:"))
	    		chatCntH.setText(contact.get("N:"));
			
			chatCntH.setOnClickListener(new conListener(contact));
	    	chatCntB.setOnClickListener(new conListener(contact));
	    	
		} else if(cs.chatListType.get(position) == 8) { 
			
			final TextView chatAction = (TextView) rowView.findViewById(R.id.chatAction);
			
			final SeekBar audioProgressBar = (SeekBar) rowView.findViewById(R.id.audioProgressBar);
			audioProgressBar.setOnSeekBarChangeListener(ChatAdapter.this);
			audioProgressBar.setProgress(0);
			audioProgressBar.setMax(100);
			
			chatAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// A tap starts playback when nothing is playing; otherwise it stops the
					// player.
					if(!playing) {
						chatAction.setText(context.getResources().getString(R.string.yourStatus));
						playing = true;
						
						// The audio file is named after the message id with a .3gp extension on
						// external storage; if it is missing, nothing plays.
						String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kenzapp/audio/" + cs.chatListId.get(position) + ".3gp";
						
						File f = new File(path);
						if(f.exists()) {
							
							AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
							// Switches to communication mode with the speakerphone on before
							// playback starts.
							am.setMode(AudioManager.MODE_IN_COMMUNICATION);
							am.setSpeakerphoneOn(true);
														
							// Releases the previous player so only one instance holds media
							// resources.
							if(mp != null) mp.release();
							mp = new MediaPlayer();
							try {

								mp.setDataSource(path);
						    	mp.prepare();
					    		mp.start();

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								playing = false;
								return;
							}
							
							utils = new Utilities();
							
					    	// The first message posts a runnable that reads the player's position
					    	// every 100 ms and reschedules itself while playing is true.
					    	seekh = new Handler() {
					    		@Override
					    		public void handleMessage(Message message) {
				    			    seekh.postDelayed(new Runnable(){
				    			    public
				    				void run() {
				    			        long totalDuration = mp.getDuration();
										long currentDuration = mp.getCurrentPosition();
										int progress = (int)utils.getProgressPercentage(currentDuration, totalDuration);
							        	audioProgressBar.setProgress(progress);
							        	// A percentage above 79 counts as the end: at 80 the bar
							        	// and the flag reset and polling stops.
							        	if(progress > 79) {
							        		  audioProgressBar.setProgress(0);
							        		  playing = false;
							        		  chatAction.setText(context.getResources().getString(R.string.yourStatus));
							        	} else {
								    		 if(playing) 
								    			 seekh.postDelayed(this, 100);
								    	}
				    			        
				    			        }
				    			    }, 100);
					    		}
					    	};
					    	// Sends the first message, which starts the polling loop.
					    	seekh.sendEmptyMessage(0); 
						} 
						 					 						
					} else {

						// Stops but does not release the player; the next play releases it before
						// making a new one.
						if(mp != null) {
							chatAction.setText(context.getResources().getString(R.string.yourStatus));
							playing = false;
							mp.stop();
						}
						
					}
                }
            }); 
			
		} else if(cs.chatListType.get(position) == 9) {
			
			Boolean online = false;
	 		ImageView chatImage = (ImageView) rowView.findViewById(R.id.chatImage);

			if(!cs.chatList.get(position).contains(":")) {
				online = true;
			}
			 
			// The picture is shown only if it is already in imageCache; this method never loads
			// it.
			if(imageCache.get(cs.chatListId.get(position)) != null)
          	  	chatImage.setImageBitmap(imageCache.get(cs.chatListId.get(position)));
			
		} else if(cs.chatListType.get(position) == 10){
		} else {
			// Text types get their message with smileys through getSmiledText2.
			holder.chatMessage = (TextView) rowView.findViewById(R.id.chatMessage);
			holder.chatMessage.setText(cs.getSmiledText2(context, cs.chatList.get(position), 4));
		}
		
		// Only rows flagged as head get a name, avatar and time.
		if(cs.chatListHead.get(position)) {
				holder.chathName = (TextView) rowView.findViewById(R.id.chathName);
				holder.chatAvatar = (RoundedImageView) rowView.findViewById(R.id.chatAvatar);
				holder.headCont = (LinearLayout) rowView.findViewById(R.id.headCont);
				holder.headCont.setVisibility(View.VISIBLE);
				holder.chatAvatar.setVisibility(View.VISIBLE);
				
				// The avatar is decoded from disk on each call and does not go through
				// avatarCache.
				if(ImageStorage.checkifImageExists(cs.chatListUser.get(position))) {
					String path = ImageStorage.getImage(cs.chatListUser.get(position)).getAbsolutePath();
					
			        if(path != null) {
				        Bitmap b = BitmapFactory.decodeFile(path);
				        holder.chatAvatar.setImageBitmap(b);
			        }
		        }
				
        		// User "0" marks the device owner's own messages, shown with the "me" string.
        		if(!cs.chatListUser.get(position).equals("0"))
        			holder.chathName.setText(getName(cs.chatListUser.get(position)));
        		else 
        			holder.chathName.setText(context.getResources().getString(R.string.me));
			
			holder.textTime = (TextView) rowView.findViewById(R.id.chatTextTime);
			// Times are stored in seconds and converted to milliseconds; for example "90" gives
			// 90000.
			long dv = Long.valueOf(cs.chatListTime.get(position))*1000; 
	       	Date df = new Date(dv);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			// Removes spaces, so "9:05 PM" is shown as "9:05PM".
			holder.textTime.setText(timeFormat.format(df).replaceAll(" ", ""));
	        	         
		}
		
	    return rowView;
	    
	}

	/**
	 * Decodes the file at path under external storage into avatarCache once per user1. It returns
	 * null when the file is missing or cannot be decoded.
	 */
	public Bitmap getAvatar(Integer key, String user1, String path) {
        try {
        	
        	if(avatarCache.get(user1) == null) {
	            File f = new File(Environment.getExternalStorageDirectory(), path);
	            if(f.exists()) 
	            	try (FileInputStream in = new FileInputStream(f)) { avatarCache.put(user1, BitmapFactory.decodeStream(in)); }
        	} 
			
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        
        return avatarCache.get(user1);
    }
	
	private String getName(String key)
	{
		// An empty key is treated as "0"; a non-numeric key makes Long.valueOf throw
		// NumberFormatException.
		if(key.length() == 0) 
			key = "0";
		
		if(nameCache.get(Long.valueOf(key)) == null)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Lookup order: the stored nick "nick"+key, then the device contact for "+"+key, then
			// the key itself.
			String name = pref.getString("nick" + key, ""); 	
			if(name.length() == 0) 
				name = ContactParser.getContactDisplayNameByNumber("+" + key, context);
			
			// Example: key "15551234" with no nick and no contact caches "15551234"; any "+"
			// characters are removed from names that were found.
			nameCache.put((Long.valueOf(key)), name.length() == 0 ? String.valueOf(key) : name.replaceAll("\\+", ""));
		}
		
		return nameCache.get(Long.valueOf(key));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Groups the views of one row; a new instance is built on every getView call and is not kept.
	 */
	class ViewHolder {
		RoundedImageView chatAvatar;
		LinearLayout chatHeader;
		TextView chathName;
		TextView textTime;
		TextView chatMessage;
		LinearLayout chatHeader2;
		LinearLayout headCont;
		LinearLayout rowCont;
		ImageView chatReport;
	}
	
	public class conListener implements View.OnClickListener {
		
		Map<String, String> contact;
		
		public conListener(Map<String, String> contact) {
			this.contact = contact;
		}

		@Override
		public void onClick(View arg0) {
			
		}
	}
	

	public class mapListener implements View.OnClickListener {
		
		/**
		 * Both stay empty when the location text lacks LAT or LON.
		 */
		String lat = "";
		String lon = "";
		
		public mapListener(String lat, String lon) {
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		public void onClick(View arg0) {
			
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp1) {

	}
}
