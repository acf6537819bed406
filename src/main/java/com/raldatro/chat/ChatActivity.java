/*
 * Runs one conversation screen: it restores the open chat id and name from default shared
 * preferences, builds a custom action bar and the message list, and listens for "Async" broadcasts
 * only while in the foreground. A broadcast with type 3 carries a message code (mst) that changes
 * the typing subtitle, appends a row through chatRefresh, or updates a delivery tick on an
 * existing row. Outgoing text is written to the database first, so that the returned row id can
 * travel in the JSON payload sent over TCP. Types 6, 7 and 8 are instead announced by broadcasting
 * a "ChatServiceNetwork" intent. onResume and onPause must stay paired: one registers the receiver
 * and adds a text watcher, the other removes both and saves the draft. A repeating timer shows a
 * top banner while the network or the connection is down.
 */
package com.raldatro.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatro.chat.db.DataBaseAdapter;
import com.raldatro.chat.util.ContactParser;
import com.raldatro.chat.util.ImageStorage;
import com.raldatro.chat.util.TCP;
import com.raldatro.chat.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    /**
     * Static, so the static addChar can reach the compose field; it holds the view assigned by the
     * most recent onCreate.
     */
    public static EmojiEditText messageText;
    View view;
    TextView acInvite,acTitle,wrec_time,subTitle;
    ImageView acAvatar;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ListView listView;
    private ListView mDrawerList;
    IntentFilter filter = new IntentFilter();
    ChatAdapter adapter;
    ChatSmileAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    LinearLayout chatCont,linear_layout;
    DrawerLayout mDrawerLayout;
    ChatExtra ce;
    DataBaseAdapter db;
    ChatStruct cs;
    private static Timer timer;
    ChatListView cl;
    /**
     * wcg comes from the "wcg" preference. onCreate reads it with default 2, but onResume re-reads
     * it with default 0. The value 1 drives every group branch (expiry, invite, menu, leave), and
     * 2 enables typing-status broadcasts.
     */
    private int wcg,cmenu;
    /**
     * currentChat is passed through ContactParser.cleanPhone on every read. An empty value puts
     * the screen in share mode instead of conversation mode.
     */
    private String currentChat="",currentMsg="",currentName="";
    private static String tag = "ChatActivity";
    public static MediaRecorder recorder;
    Context context;
    /**
     * While true, each tick of mHandler re-posts itself. onPause sets it to false, which ends that
     * chain.
     */
    private Boolean recording=false;
    /**
     * chatActions and chatActionsI are parallel arrays: the label and icon at the same index
     * describe one attach action, in the order chatAction switches on.
     */
    private int[] chatActions = {R.string.accamera, R.string.acalbum, R.string.accontact, R.string.aclocation, R.string.acvoice};
    private int[] chatActionsI = {R.drawable.bar_camera, R.drawable.bar_album, R.drawable.bar_contact, R.drawable.bar_location, R.drawable.bar_audio};
    /**
     * After a text send, the first entry is saved as a recently used smile.
     */
    public static ArrayList<String> EmojiEditTextNow = new ArrayList<String>();
    /**
     * Static single-thread scheduler, shared by every instance of the activity.
     */
    private final static ScheduledExecutorService existQueuePool = Executors.newScheduledThreadPool(1);
    static ScheduledFuture<?> sendAsync = null;
    /**
     * Row id of the last message inserted by sendMsg. It is static, so it survives across
     * instances; it is sent with typing broadcasts and used as the row id for locally shown
     * messages.
     */
    private static Long MsgLasInsId=0L;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (recording == true) {
                mHandler.sendEmptyMessageDelayed(1, 1000);
                recCount++;

                int minutes = recCount / 60;
                int seconds = recCount % 60;

                wrec_time.setText(String.format("%02d:%02d", minutes, seconds));
            }
        };
    };
    /**
     * Elapsed recording seconds; it is static, so it keeps counting from its last value unless
     * reset elsewhere.
     */
    private static Integer recCount = 0;
    private TextWatcher watcher;

    /**
     * Tells the network side about this user's typing state for the open chat. mst 60 means typing
     * and 61 means stopped, the same codes the receiver handles for the other party.
     */
    private void bcTyping(int type) {

        Intent ibr = new Intent("ChatServiceNetwork");
        ibr.putExtra("type", 2);
        ibr.putExtra("mst", type);
        ibr.putExtra("step", 0);
        ibr.putExtra("_to", currentChat);
        ibr.putExtra("MsgLasInsId", MsgLasInsId);
        sendBroadcast(ibr);
    }
    private void changeStatus() {

        if (cl.contactExists){

            // Non-empty text sends 60 and empty text sends 61. Deleting the last character
            // therefore reports "stopped". Nothing is sent unless the list reports that the
            // contact exists.
            bcTyping((messageText.getText().length() > 0) ? 60 : 61);
        }

    }

    /**
     * Registered in onResume for the "Async" action and unregistered in onPause, so list and
     * subtitle updates only arrive while the screen is visible.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            // Type 3 carries chat events keyed by mst, type 1000 asks for a smile pager refresh,
            // and type 5000 reports lost connectivity.
            if (bundle.getInt("type") == 3) {

                int mst = bundle.getInt("mst");
                String from = bundle.getString("from");
                String froml = bundle.getString("froml");

                switch (mst) {

                    case 60:
                        Long fromId = bundle.getLong("_from");

                        // _from arrives as a long and is compared as text with currentChat, so
                        // only the open conversation's partner can change the subtitle.
                        if (String.valueOf(fromId).equals(currentChat)) {
                            getActionBar().setSubtitle(R.string.typing);
                        }
                        break;

                    case 61:

                        fromId = bundle.getLong("_from");

                        if (String.valueOf(fromId).equals(currentChat))
                            getActionBar().setSubtitle("online");

                        break;

                    case 1:
                        // Plain text is trimmed, so a message of only spaces is dropped here.
                        // Types 6 and 7 below are not trimmed and only need a non-empty string.
                        String msg = bundle.getString("msg").trim();

                        if (msg.length() > 0) {

                            chatRefresh(from, froml, mst, 0, msg);

                        }
                        break;

                    case 50:

                        // Delivery report: the row is found by its message id among the loaded
                        // ids. indexOf gives -1 when that message is not loaded, and the report is
                        // then ignored.
                        int position = cs.chatListId.indexOf(bundle.getLong("_id"));

                        if (position < 0) break;
                        // The report value is stored even when the icon below does not change.
                        // Only 1 (one check) and 2 (two checks) swap the image.
                        cs.chatListReport.set(position, bundle.getInt("rep"));

                        View rowView = cl.getViewByPosition(position);
                        ImageView chatReport = (ImageView) rowView.findViewById(R.id.chatReport);

                        if (bundle.getInt("rep") == 1) {
                            chatReport.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_check1));

                        } else if (bundle.getInt("rep") == 2) {
                            chatReport.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_check2));
                        }

                        break;

                    case 6:

                        msg = bundle.getString("msg");

                        if (msg.length() > 0) {
                            chatRefresh(from, froml, mst, 0, msg);
                        }
                        break;

                    case 7:

                        msg = bundle.getString("msg");

                        if (msg.length() > 0) {
                            chatRefresh(from, froml, mst, 0, msg);
                        }

                        break;

                    case 9:

                        // Type 9 is shown without any length check. Then an acknowledgement with
                        // the same _id is broadcast back, addressed to the sender.
                        chatRefresh(from, froml, 9, 0, bundle.getString("msg"));

                        Intent ibr = new Intent("ChatServiceNetwork");
                        ibr.putExtra("type", 2);
                        ibr.putExtra("mst", 9);
                        ibr.putExtra("step", 0);
                        ibr.putExtra("_to", from);
                        ibr.putExtra("_id", bundle.getLong("_id"));
                        sendBroadcast(ibr);

                        break;
                }
            }
            else if (bundle.getInt("type") == 1000) {
                // refreshPager does nothing until the smile pager has been created by showSmiles.
                refreshPager();
            }
            else if (bundle.getInt("type") == 5000) {

                // Restarts the banner polling, replacing any timer already running.
                connectivityChecker();
                C.log("No Internet Receiver");
            }

        }

    };

    @SuppressLint("HandlerLeak")
    Handler stopTyping = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 0){
                bcTyping(61);
            }
        }
    };

    /**
     * Returns the same contact icon for every image source in the HTML. Its bounds are set to the
     * intrinsic size because a drawable with empty bounds would draw at zero size.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String s) {
            Drawable drawable = getResources().getDrawable(R.drawable.bar_contact);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    };

    private ActionMode.Callback modeCallBack = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only leaving the action mode does work; the other callbacks just accept the mode.
            cs.contextMenu = false;

            // restore the look of every selected row
            for (int i = 0; i < cs.chatListSelected.size(); i++) {
                // Undoes the long-click highlight on each selected row. The background goes back
                // to light gray when chatListColor is 0 and light blue otherwise, and alpha
                // returns to 1.
                int position = cs.chatListSelected.keyAt(i);
                View rowView = cl.getViewByPosition(position);
                rowView.setBackgroundColor(getResources().getColor(cs.chatListColor.get(position) == 0 ? R.color.lightGraybg : R.color.lightBluebg));
                rowView.setAlpha(1.0f);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }
    };

    /**
     * Shows its section number as text. It must be created with an arguments bundle holding
     * ARG_SECTION_NUMBER, because getArguments is read with no fallback.
     */
    public static class DummySectionFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";

        public DummySectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_chat_extra, container, false);
            TextView dummyTextView = (TextView) rootView.findViewById(R.id.section_label);
            dummyTextView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    /**
     * Hides the soft keyboard attached to the given window token.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        ((InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The application context serves receivers, the database, toasts and views. The dialog in
        // leaveGroup uses the activity itself instead.
        context = getApplicationContext();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // set up custom action bar
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        LayoutInflater inflator = LayoutInflater.from(this);
        View mCustomView = inflator.inflate(R.layout.action_bar_chat_left, null);
        getSupportActionBar().setCustomView(mCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The custom view sits inside the Toolbar. Zeroing the toolbar's content insets lets the
        // custom bar start at the left edge.
        Toolbar parent =(Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        View v = getSupportActionBar().getCustomView();
        // MATCH_PARENT in both directions lets the inflated bar fill the whole action bar area.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(lp);
        // These values are read again in onResume, which refreshes them whenever another chat was
        // chosen in between.
        currentChat = ContactParser.cleanPhone(pref.getString("currentChat", ""));
        currentName = pref.getString("currentName", "");
        acTitle = (TextView)mCustomView.findViewById(R.id.title);
        subTitle = (TextView)mCustomView.findViewById(R.id.subTitle);
        acAvatar = (ImageView)mCustomView.findViewById(R.id.chat_avatar);
        acInvite = (TextView) mCustomView.findViewById(R.id.invite_button);

        // set user profile picture
        if (ImageStorage.checkifImageExists(currentChat)) {

            File file = ImageStorage.getImage(currentChat);
            String path = file.getAbsolutePath();

            if (path != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                acAvatar.setImageBitmap(bitmap);
            }
        }

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerLayout.setEnabled(false);

        // set background
        File wallpaper = new File(Environment.getExternalStorageDirectory(), "/messenger/stuff/wallpaper.jpg");

        if (wallpaper.exists()) {
            ImageView img_view = new ImageView(context);

            try (FileInputStream in = new FileInputStream(wallpaper)) {
                img_view.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            img_view.setLayoutParams(params);

            try (FileInputStream in = new FileInputStream(wallpaper)) {
                mDrawerLayout.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in)));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Fresh list state for this screen: ids, colors, report values and selections all live in
        // cs, and ChatListView and ChatAdapter share it.
        cs = new ChatStruct();
        cs.reset();
        editor = pref.edit();
        wcg =  pref.getInt("wcg", 2);
        // ChatExtra switches between the keyboard, the smile panel and the back-button mode. It
        // shares its visibility flags as static fields.
        ce = new ChatExtra(context,pref);
        ce.setMViewPager(mViewPager);
        ce.getPagerHeight((LinearLayout)findViewById(R.id.chatCont));
        // Opening the drawer hides the keyboard and any smile panel and sets back-button mode 6.
        // Closing it restores mode 5 when smiles are visible and mode 0 otherwise.
        final ActionBarDrawerToggle mDrawerToggle  = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_about, R.string.acactivity, R.string.acactivity){


            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                if(ChatExtra.visSmiles)
                    ce.setBackBut(5);
                else
                    ce.setBackBut(0);
                getActionBar().setTitle(currentName);

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if(ChatExtra.visKeyboard){
                    ChatExtra.visKeyboard = false;
                    ce.hideKeyboard();
                    if(ChatExtra.visSmiles) {
                        ce.hideSmiles();
                        ChatExtra.visSmiles = false;
                    }
                }
                ce.setBackBut(6);

                getActionBar().setTitle(R.string.acactivity);
            }
        };

        // set up message entry edit text

        messageText = (EmojiEditText) findViewById(R.id.messageCompose);

        // ChatExtra needs the compose field for its keyboard and panel switching, so this must
        // follow the view lookup.
        ce.setMessageText(messageText);

        closeKeyboard(context, messageText.getWindowToken());
    }

    @Override
    protected void onResume() {
        // The background flag is cleared before anything else in onResume runs.
        C.isInBackground = false;
        super.onResume();

        // When no connection exists, banner polling starts at once and hides itself once the
        // connection returns.
        if (!TCP.isConnected(context)) {
            connectivityChecker();
        }

        // The draft is restored before currentName is re-read, so its key uses the name held from
        // onCreate or the previous resume. onPause saves under the same key.
        messageText.setText(pref.getString("messageText" + currentName, ""));
        currentChat = ContactParser.cleanPhone(pref.getString("currentChat", ""));
        currentName = pref.getString("currentName", "");

        wcg =  pref.getInt("wcg", 0);

        if (wcg == 1) {

            // group_limit is an expiry time in seconds; a missing value defaults far into the
            // future. For example, with a limit of 5000 and a current time of 4000, 1000 remains,
            // so the avatar and invite open GroupChat. Once the time passes the limit, the
            // subtitle shows "expired" and invite is hidden.
            Long group_limit = pref.getLong("group_limit" + currentChat, 99999999999L);

            if (group_limit >= 100) {

                Long timeLimit = group_limit - System.currentTimeMillis() / 1000;

                if (timeLimit > 0) {

                    acAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The chat id is committed as "groupid" before GroupChat starts, the
                            // same way the menu's invite item does it.
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("groupid", String.valueOf(currentChat));
                            editor.commit();
                            Intent it1 = new Intent(getApplicationContext(), GroupChat.class);
                            startActivity(it1);
                        }
                    });

                    acInvite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("groupid", String.valueOf(currentChat));
                            editor.commit();
                            Intent it1 = new Intent(getApplicationContext(), GroupChat.class);
                            startActivity(it1);
                        }
                    });
                } else {
                    subTitle.setVisibility(View.VISIBLE);
                    subTitle.setText(getResources().getString(R.string.expired));
                    acInvite.setVisibility(View.GONE);
                }
            }
        }
        else{
            acInvite.setVisibility(View.GONE);
        }

        // Marks this chat as the one on screen. onPause resets these to 0 and "-1".
        editor.putInt("currentWindow", 1);
        editor.putString("currentChatNotify", currentChat);
        editor.commit();

        // No chat id means share mode: the watcher only refreshes smiles. Otherwise the watcher
        // reports typing, but only when wcg is 2.
        if (currentChat.equals(""))
        {
            setTitle(R.string.share);

            // The listener is kept in watcher so onPause can remove it. Every resume adds a new
            // one, so the removal is needed to avoid stacking watchers.
            messageText.addTextChangedListener(watcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    refreshSmiles();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,int before, int count) {



                }
            });

        }
        else
        {
            setTitle(currentName);
            acTitle.setText(currentName);

            messageText.addTextChangedListener(watcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                    if(wcg==2) changeStatus();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,int before, int count) {



                }
            });

        }

        filter.addAction("Async");

        registerReceiver(receiver, filter);

        // The list is built only when no rows are loaded yet, or below when the per-chat
        // "chatRefresh" flag forces a rebuild. That flag is then cleared so the next resume does
        // not reload again.
        if(cs.chatListId.size() ==0){
            getListView();
            cl.updateListview = false;
        }

        // With the "enter" preference set, the field becomes single-line with a Done key labelled
        // "Send". The listener returns true, which consumes every editor action.
        if(pref.getBoolean("enter",false)){
            if (messageText != null) {
                messageText.setSingleLine (true);
                messageText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                messageText.setImeActionLabel("Send", EditorInfo.IME_ACTION_DONE);
                messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                        int result = actionId & EditorInfo.IME_MASK_ACTION;
                        switch (result) {
                            default:
                        }

                        return true;

                    }
                });
            }
        }
        if(pref.getBoolean("chatRefresh"+currentChat, false)){
            C.log("FORCE LISTVIEW UPDATE");
            getListView();
            cl.updateListview = false;

            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean("chatRefresh"+currentChat, false);
            prefEditor.commit();
        }

        // Checked last, so an expired group hides the input area even after the list has been
        // loaded.
        allowMsg();
	}

    @Override
    protected void onPause() {
        // The window markers and draft are committed synchronously before the receiver and watcher
        // added in onResume are removed.
        C.isInBackground = true;
        super.onPause();
        editor.putInt("currentWindow", 0);
        editor.putString("currentChatNotify", "-1");
        // Saves the list's user2_prev value so it is available from preferences on the next load.
        editor.putString("user2_prev", cl.user2_prev);
        editor.putString("messageText" + currentName, String.valueOf(messageText.getText()));

        editor.commit();

        unregisterReceiver(receiver);
        messageText.removeTextChangedListener(watcher);
        // Stops banner polling. Clearing recording stops the one-second clock loop after its
        // pending tick.
        if(timer != null) timer.cancel();

        recording = false;
	}

    /**
     * Polls every 800 ms, starting at once, on the Timer thread. View changes are posted with
     * runOnUiThread because views may only be touched on the main thread. No network shows
     * noInternet2, network without a connection shows noInternet3, and both present hides the
     * banner and cancels the timer.
     */
    private void  connectivityCheckerTimer() {

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            public void run() {

                if (!TCP.isNetAvailable(context)) {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            ((TextView) findViewById(R.id.top_notification)).setText(getResources().getString(R.string.noInternet2));
                            ((TextView) findViewById(R.id.top_notification)).setVisibility(View.VISIBLE);
                        }
                    });

                } else if (!TCP.isConnected(context)) {


                    runOnUiThread(new Runnable() {
                        public void run() {

                            ((TextView) findViewById(R.id.top_notification)).setText(getResources().getString(R.string.noInternet3));
                            ((TextView) findViewById(R.id.top_notification)).setVisibility(View.VISIBLE);
                        }
                    });

                } else {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            ((TextView) findViewById(R.id.top_notification)).setVisibility(View.GONE);

                            // This cancels whatever timer the static field holds when the runnable
                            // runs.
                            timer.cancel();

                        }
                    });

                }

            }


        }, 0, 800);

}

    private void connectivityChecker(){

        // Cancelling the timer held in the field first keeps repeated calls from leaving that
        // earlier timer polling alongside the new one.
        if(timer != null) timer.cancel();

         connectivityCheckerTimer();
    }

    private void refreshSmiles() {
        Editable temp = messageText.getText();
        if(temp!=null){
            // Only text of at least two characters is passed to cs.getSmiledText.
            if(temp.toString().length()>=2){
                cs.getSmiledText(context,temp.toString());

            }
        }
    }

    /**
     * Wraps a smile token in square brackets; for example "smile" becomes "[smile]". It uses the
     * static field, so it writes into the most recently created screen.
     */
    public static void addChar(String t){
        messageText.append("["+t+"]");
    }

    /**
     * The index follows chatActions. 0 launches the camera (request 100), 1 launches the gallery
     * picker (request 200), 2 commits single-pick contact picker flags, and 4 calls openRecorder.
     * Index 3 has no branch and does nothing.
     */
    private void chatAction(int t) {

        switch (t) {

            case 0:
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePicture, 100);
                break;
            case 1:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 200);
                break;
            case 2:
                editor.putBoolean("picker", true);
                editor.putBoolean("picker_mul", false);
                editor.commit();
                break;
            case 4:
                openRecorder();
                break;
        }
    }

    private void getListView() {
        // The order matters: the chat id is set before conversations load, and the adapter wraps
        // the same cs.chatListId list that ChatListView fills.
        cl = new ChatListView(context,pref,(ListView) findViewById(R.id.conversations),cs,wcg);
        cl.setCurrentChat(currentChat);
        cs.chatListView.add(R.layout.ac_msg);
        cl.getConvesations();
        cl.setAdapter(new ChatAdapter(this, cs, cs.chatListId));
        cl.setOnItemClickListener();
        // A long press starts the action mode, records the position in chatListSelected, and dims
        // the row. onDestroyActionMode uses that record to restore each row's look.
        cl.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position,long id) {
                startActionMode(modeCallBack);
                view.setSelected(true);
                cs.chatListSelected.put(position, true);
                view.setBackgroundColor(context.getResources().getColor(R.color.lightSel));
                view.setAlpha(0.6f);
                return true;
            }
        });
        cl.setOnScrollListener();

        cl.postDelayed();

        cl.setScroll();
    }

    /**
     * The pager is built lazily on the first showSmiles call and handed to ChatExtra, which until
     * then holds only the earlier field value.
     */
    private void prepPager(){
        mSectionsPagerAdapter = new ChatSmileAdapter(getSupportFragmentManager(),context);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        ce.setMViewPager(mViewPager);
    }

    public void showSmiles(View v) {

        if(mViewPager==null) prepPager();

        // A visible pager asks ChatExtra for view 4, and a hidden pager asks for view 3.
        if (mViewPager.getVisibility() == View.VISIBLE) {
            ce.switchView(4);
        } else {
            ce.switchView(3);
        }

    }
    public void refreshPager() {
        if(mViewPager != null) mViewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Disables composing, the more button, sending and the list together. enableLayouts reverses
     * exactly the same four views.
     */
    private void blockLayouts(){

        EditText composeText=(EditText)findViewById(R.id.messageCompose);
        ImageView moreButton=(ImageView)findViewById(R.id.moreButton);
        ImageView sendButton=(ImageView)findViewById(R.id.sendMessageButton);

        composeText.setEnabled(false);
        moreButton.setEnabled(false);
        sendButton.setEnabled(false);

        cl.listView.setEnabled(false);
    }

    private void enableLayouts(){

        EditText composeText=(EditText)findViewById(R.id.messageCompose);
        ImageView moreButton=(ImageView)findViewById(R.id.moreButton);
        ImageView sendButton=(ImageView)findViewById(R.id.sendMessageButton);

        composeText.setEnabled(true);
        moreButton.setEnabled(true);
        sendButton.setEnabled(true);

        cl.listView.setEnabled(true);
    }

    private void openRecorder(){
    }

    private void closeRecorder(){
    }

    public void record(View v){
    }

    private void recordStop(){
    }

    private void handleFail(){
    }

    /**
     * A row is added only when user1 is the open chat or "0", the marker used for this user's own
     * sends. For example, an event with froml "123" while chat "456" is open is dropped. The time
     * is in seconds, and the row uses the last inserted id.
     */
    public void chatRefresh(String user2,String user1,Integer data1,Integer data2, String msg){
        if(currentChat.equals(user1) || user1.equals("0")){
            cl.inputStruct(MsgLasInsId,user2,data1,data2,msg,(int)(System.currentTimeMillis()/1000));
            cl.refAdapter();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The list scroll is re-applied after a rotation or other configuration change.
        cl.setScroll();
    }

	/**
	 * Applies to groups only. The input area is hidden when the limit is above 100 and already
	 * past; for example, a limit of 5000 at time 6000 hides it. The default of 99999999999 never
	 * counts as expired.
	 */
	private void allowMsg(){
        if(wcg==1) {
            Long timeLimit = pref.getLong("group_limit"+currentChat, 99999999999L);
            C.log("Time:" + pref.getLong("group_limit" + currentChat, 99999999999L) + "|" + System.currentTimeMillis() / 1000);
            if (timeLimit > 100 && timeLimit < System.currentTimeMillis() / 1000) {
                linear_layout = (LinearLayout) findViewById(R.id.linear_layout);
                linear_layout.setVisibility(View.GONE);
                Toast.makeText(context, getResources().getString(R.string.groupExpiredTime), Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (pref.getBoolean("iswall", false)) {

        }
        // The chat menu is inflated only for groups. Returning true still lets the menu show,
        // though it may be empty.
        if (wcg == 1) getMenuInflater().inflate(R.menu.chat, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            // cmenu records which group item was chosen: 0 for invite, 1 for leave.
            case R.id.groupInvite:

                cmenu = 0;
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("groupid", String.valueOf(currentChat));
                editor.commit();
                Intent it1 = new Intent(getApplicationContext(), GroupChat.class);
                startActivity(it1);

                break;


            case R.id.groupLeave:

                cmenu = 1;
                leaveGroup();

                break;

            default:

                // Other items fall to finishOrNot, which returns false, so the item is treated as
                // not handled here.
                result = finishOrNot();
        }

        return result;
    }

    /**
     * Without a connection, only the banner starts and no dialog opens. With a connection,
     * confirming leaves the group through Utils, deletes its local chat, and closes the screen; a
     * chat id of "0" is skipped.
     */
    private void leaveGroup() {

        if (!TCP.isConnected(context)) {

            connectivityChecker();

        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.remgroup);

            alert.setMessage(R.string.grdel);
            alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    if (!currentChat.equals("0")) {

                        Utils.leaveGroup(context, currentChat);

                        // The database adapter is created lazily and shared with sendMsg, so
                        // whichever runs first builds it.
                        if (db == null)
                            db = new DataBaseAdapter(context);
                        db.open();
                        db.delGroupChat(currentChat);

                        finish();

                    }
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();

        }

    }

    private boolean finishOrNot(){
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the smile panel; only a second press finishes the screen.
        if(ChatExtra.visSmiles){
            ce.hideSmiles();
            ChatExtra.visSmiles = false;
        }else{
            finish();
        }
    }

    public void sendMessage(View v) {
        if (messageText != null) {

            // Sending needs a live connection; otherwise the banner starts and the draft stays in
            // the field.
            if (!TCP.isConnected(context)) {
                connectivityChecker();
            }else {
                sendMsg(1);
            }
        }
    }

    /**
     * Each type inserts its database row first, so the row id is known before sending. The sender
     * is "0" and the time is in seconds. Type 1 sends JSON over TCP, types 6, 7 and 8 broadcast an
     * intent, and type 9 only stores the row. The returned id is MsgLasInsId, which still holds
     * the previous value when type 1 had empty text.
     */
    private Long sendMsg(Integer type){

        if (db == null)
            db = new DataBaseAdapter(context);

        db.open();
        String msg="";
        // tsLong is in seconds for the database, while the JSON "time" field below uses
        // milliseconds.
        Long tsLong = System.currentTimeMillis()/1000;

        Intent intent = new Intent("ChatServiceNetwork");

        JSONObject msgjs = new JSONObject();

        switch(type){
            case 1:
                msg = messageText.getText().toString();
               // Empty text skips the insert and the send, but the code after the switch still
               // runs.
               if(messageText.length()>0){

                    messageText.setText("");

                    MsgLasInsId =  db.insertMessage(currentChat,"0",msg, 1, 0, 0L, wcg, 0L, tsLong);//insert message into db as queue


                   try {
                       msgjs.put("cmd", "message");
                       msgjs.put("type", 2);
                       msgjs.put("mst", 1);
                       msgjs.put("wcg", wcg);
                       msgjs.put("_to", currentChat);
                       msgjs.put("msg", msg);
                       msgjs.put("msgid", MsgLasInsId);
                       msgjs.put("time", System.currentTimeMillis());
                       msgjs.put("nick", pref.getString("NICK", ""));
                       msgjs.put("phone", pref.getString("LOGIN", ""));
                       // The nick, login and ID preferences are read at send time and go into the
                       // payload as nick, phone and token.
                       msgjs.put("token", pref.getString("ID", ""));

                       TCP.send(context, 1, String.valueOf(msgjs), tag);

                       // The sent text is shown at once with "0" as both users, which passes
                       // chatRefresh's filter.
                       chatRefresh("0", "0", type, 0, msg);

                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
                }

               // The first recently typed smile is saved, then the pager is refreshed so it can
               // appear there.
               if(EmojiEditTextNow.size() >0) {
                   db.addSmile(EmojiEditTextNow.get(0));
                   refreshPager();
               }

                break;

            case 6:
                msg = currentMsg;
                MsgLasInsId = db.insertMessage(currentChat, "0", msg, 6, 0, 0L, wcg, 0L, tsLong);

                intent.putExtra("type", 2);
                intent.putExtra("mst", 6);
                intent.putExtra("msg", msg);

                intent.putExtra("_id", MsgLasInsId);
                intent.putExtra("wcg", wcg);
                intent.putExtra("_to", currentChat);
                sendBroadcast(intent);

                chatRefresh("", "0", type, 0, msg);

                break;

            case 8:

                // Type 8 always stores and sends the fixed text "au".
                msg = "au";
                MsgLasInsId = db.insertMessage(currentChat, "0", msg, 8, 0, 0L, wcg, 0L, tsLong);

                intent.putExtra("type", 2);
                intent.putExtra("mst", 8);

                intent.putExtra("msg", msg);

                intent.putExtra("_id", MsgLasInsId);
                intent.putExtra("wcg", wcg);
                intent.putExtra("_to", currentChat);
                sendBroadcast(intent);

                chatRefresh("", "0", type, 0, msg);

                break;

            case 7:

                msg = currentMsg;

                MsgLasInsId = db.insertMessage(currentChat, "0", msg, 7, 0, 0L, wcg, 0L, tsLong);

                intent.putExtra("type", 2);
                intent.putExtra("mst", 7);
                intent.putExtra("msg", msg);

                intent.putExtra("_id", MsgLasInsId);
                intent.putExtra("wcg", wcg);
                intent.putExtra("_to", currentChat);
                sendBroadcast(intent);

                chatRefresh("", "0", type, 0, msg);

                break;
            case 9:
                msg = currentMsg;
                MsgLasInsId = db.insertMessage(currentChat, "0", msg, 9, 0, 0L, wcg, 0L, tsLong);
                break;

        }

        // insert into offline table
        if (type<10 && msgjs.length()>3) {

            db.open();
            db.insertMessageOffline(MsgLasInsId, String.valueOf(msgjs), tsLong);

        }

        // update conv list

        if (wcg != 0) {

            // For any non-zero wcg, the conversation list gets the new text and time, with flag 2
            // for groups and 0 otherwise. The group counter for this chat is then set to 1.
            db.updateConv_list(currentChat, msg, 0, (wcg == 1) ? 2 : 0, 0, tsLong);
            pref.edit().putInt("group_counter"+currentChat,1).commit();

        }

        // The group expiry is checked again after each send attempt.
        allowMsg();

        return MsgLasInsId;
    }

}
