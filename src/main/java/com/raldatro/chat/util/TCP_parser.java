/*
 * Applies each JSON message from the server to local state and answers some of them. incomming
 * switches on "cmd": chat messages are stored and acknowledged with a "report" sent through
 * TCP.send, delivery reports update stored messages and clear their offline copies, group replies
 * update preferences keyed by group id, and "helo" triggers an alive packet. Avatars are fetched
 * on background threads and saved as images. It runs on the caller's thread, which for
 * TCP.onMsgReceived is the main thread.
 */
package com.raldatro.chat.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import com.raldatro.chat.C;
import com.raldatro.chat.R;
import com.raldatro.chat.db.DataBaseAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCP_parser{

    private static String tag = "TCP";

    /**
     * Any JSONException, including one from a missing field, is printed and ends processing of
     * that message, so steps already done, such as a database insert, remain while later ones,
     * such as the report, are skipped.
     */
    public static void incomming(String msg, Context context, DataBaseAdapter db, SharedPreferences pref)
    {
        try
        {
            JSONObject msgjs = new JSONObject(msg);

            // One contact row and one avatar download thread per phone number in "data".
            if(msgjs.getString("cmd").equals("synccontacts"))
            {
                JSONArray temp = msgjs.getJSONArray("data");
                for(int i=0;i<temp.length();i++){
                    db.open();
                    db.syncContact(0, temp.getString(i), "", System.currentTimeMillis());
                    String avtarUrlF = "http://"+C.server+":"+C.httpport+"/getavatar/"+temp.getString(i);
                    String phone = temp.getString(i);
                    getAvatar(avtarUrlF, phone);
                }
            }
            else if(msgjs.getString("cmd").equals("messagein"))
            {
                // Group messages are filed under groupid, others under the sender.
                String chatId =  msgjs.getString("from");
                if(msgjs.has("groupid")){
                    chatId = msgjs.getString("groupid");
                }

                SharedPreferences.Editor editor = pref.edit();

                db.open();
                // The server's "time" is stored as given, next to the local receipt time in
                // seconds.
                Long MsgLasInsId = db.insertMessage(chatId, msgjs.getString("from"), msgjs.getString("msg"), msgjs.getInt("mst"), 0, msgjs.getLong("msgid"), msgjs.getInt("wcg"), msgjs.getLong("time"), System.currentTimeMillis() / 1000);

                if(msgjs.has("userlist")){
                    db.delGroupChatUsers(msgjs.getString("groupid"));
                    JSONArray userlist = msgjs.getJSONArray("userlist");
                    for(int i=0;i<userlist.length();i++){
                        db.insertGroupChatUser(0, msgjs.getString("groupid"),userlist.getString(i));
                    }
                }

                // Keys are a prefix plus the sender or group id, for example "nick" followed by
                // the sender; the group keys call getString("groupid"), so a message carrying them
                // without groupid throws and nothing from this editor is applied.
                if(msgjs.has("nick"))
                    editor.putString("nick"+msgjs.getString("from"), msgjs.getString("nick"));
                if(msgjs.has("name"))
                    editor.putString("n"+msgjs.getString("groupid"), msgjs.getString("name"));
                if(msgjs.has("group_vis"))
                    editor.putString("group_vis"+msgjs.getString("groupid"), msgjs.getString("group_vis"));
                if(msgjs.has("group_limit"))
                    editor.putLong("group_limit"+msgjs.getString("groupid"), msgjs.getLong("group_limit"));
                if(msgjs.has("group_type"))
                {
                    editor.putString("group_type"+msgjs.getString("groupid"), msgjs.getString("group_type"));

                    // The group avatar is fetched again only when the message time differs from
                    // the stored group_changes value, which is then updated, so a repeat with the
                    // same time causes no download.
                    if(!pref.getString("group_changes"+msgjs.getString("groupid"),"").equals(msgjs.getString("time"))){
                        String avtarUrlF = "http://"+C.server+":"+C.httpport+"/getavatar/"+msgjs.getString("groupid");
                        String phone =  msgjs.getString("groupid");
                        getAvatar(avtarUrlF, phone);
                        editor.putString("group_changes"+msgjs.getString("groupid"),msgjs.getString("time"));
                    }
                }

                editor.apply();

                JSONObject reportjs = new JSONObject();
                reportjs.put("cmd", "report");
                reportjs.put("_id", msgjs.getString("_id"));
                reportjs.put("msgid", msgjs.getString("msgid"));
                reportjs.put("time", System.currentTimeMillis());
                reportjs.put("phone", pref.getString("LOGIN",""));
                reportjs.put("token", pref.getString("ID",""));

                TCP.send(context, 1, String.valueOf(reportjs), tag);

                // No notification is pushed when the id returned by insertMessage equals the
                // incoming msgid.
                if(!MsgLasInsId.equals(msgjs.getLong("msgid")))
                    ChatNotification.push(context, pref, db, MsgLasInsId, msgjs.getString("from"), msgjs.getString("from"), chatId, msgjs.getString("msg"), msgjs.getInt("wcg"), msgjs.getInt("mst"));

            }
            else if(msgjs.getString("cmd").equals("report1"))
            {
                // report1 looks up by msgid and also removes the offline copy, which stops
                // sendAlivePacket from resending it; report2 uses _id and leaves the cache as it
                // is.
                procReport(context, db, msgjs.getLong("msgid"), 1);
                db.open();
                db.delMessageOffline(msgjs.getLong("msgid"));
            }
            else if(msgjs.getString("cmd").equals("report2"))
            {
                procReport(context, db, msgjs.getLong("_id"), 2);
            }
            else if(msgjs.getString("cmd").equals("creategroup"))
            {

            }
            else if(msgjs.getString("cmd").equals("creategroupreport"))
            {
                SharedPreferences.Editor editor = pref.edit();

                if(msgjs.has("group_limit"))
                    editor.putLong("group_limit"+msgjs.getString("groupid"), msgjs.getLong("group_limit"));
                editor.commit();

                db.open();
                // The offline cache entry for a group request is keyed by the group id.
                db.delMessageOffline(msgjs.getLong("groupid"));

                // When this flag is set for the group, an invite text is stored locally, sent as a
                // type 2 group message, cached offline for resending until acknowledged, and the
                // flag is cleared so this happens once.
                if(pref.getBoolean("group_notify_create"+msgjs.getString("groupid"),false))
                {
                    String msgInvite = pref.getString("NICK","")+" "+context.getResources().getString(R.string.groupinvited);
                    int wcg = 1;
                    Long tsLong = System.currentTimeMillis() / 1000;
                    // The local row id becomes the msgid sent to the server, which a later report1
                    // uses to clear the cache.
                    Long MsgLasInsId = db.insertMessage(String.valueOf(msgjs.getLong("groupid")), "0", msgInvite, 1, 0, 0L, wcg, 0L, tsLong);

                    JSONObject msgjsout = new JSONObject();
                    msgjsout.put("cmd", "message");
                    msgjsout.put("type", 2);
                    msgjsout.put("mst", 1);
                    msgjsout.put("wcg", wcg);
                    msgjsout.put("_to", String.valueOf(msgjs.getLong("groupid")));
                    msgjsout.put("msg", msgInvite);
                    msgjsout.put("msgid", MsgLasInsId);
                    msgjsout.put("time", System.currentTimeMillis());
                    msgjsout.put("nick", pref.getString("NICK",""));
                    msgjsout.put("phone", pref.getString("LOGIN",""));
                    msgjsout.put("token", pref.getString("ID",""));

                    TCP.send(context, 1, String.valueOf(msgjsout), tag);

                    db.insertMessageOffline(MsgLasInsId,String.valueOf(msgjsout), tsLong);

                    editor.putBoolean("group_notify_create"+msgjs.getString("groupid"),false);
                    editor.commit();
                }
            }
            else if(msgjs.getString("cmd").equals("addgroupuser"))
            {
                C.log("GROUP INVITATION");
            }
            else if(msgjs.getString("cmd").equals("leavegroupreport"))
            {
                if(msgjs.has("groupid"))
                {
                    db.open();
                    db.delMessageOffline(Long.valueOf(msgjs.getString("groupid")));
                }
            }
            else if(msgjs.getString("cmd").equals("alive"))
            {

            }
            else if(msgjs.getString("cmd").equals("apikey"))
            {
                // Toast needs a looper thread; calls from TCP.onMsgReceived run on the main
                // thread.
                Toast.makeText(context, msgjs.getString("error"), Toast.LENGTH_SHORT).show();
            }
            else if(msgjs.getString("cmd").equals("helo"))
            {
                C.log("HELLO");
                // The alive packet also resends every cached offline message.
                TCP.sendAlivePacket();
            }
        }
        catch(JSONException e) {e.printStackTrace();}
    }

    /**
     * The download thread builds its URL from C.server, C.httpport and phone; the whole body is
     * read with line breaks dropped, and only a body over 100 characters is Base64-decoded and
     * saved as a bitmap under phone. Any error in the thread is swallowed. An HttpImage task is
     * also run for the path "/" followed by phone.
     */
    public static void getAvatar(String avtarUrlF, String phone){

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http", C.server, C.httpport, "/getavatar/"+ phone);
                    URLConnection conn = url.openConnection();

                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder res = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        res.append(line);
                    }
                    reader.close();

                    C.log("decode:success:"+res);
                    if(res.toString().length() > 100){
                        byte[] decodedString = Base64.decode(res.toString(), Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        ImageStorage.saveToSdCard(decodedByte, phone);
                    }

                }catch (Exception e){};
            }
        };
        new Thread(runnable).start();

        String avtarUrl = "http://"+C.server+":"+C.httpport+"/"+phone;
        new HttpImage(avtarUrl, null, null).execute();
    }

    /**
     * Marks the stored message with the report type, plays sound 5 and broadcasts an "Async"
     * intent of type 3 carrying the id and report type; the service's own receiver ignores type 3.
     */
    private static void procReport(Context context, DataBaseAdapter db, Long msgid, Integer type)
    {
        db.open();
        db.updateMessageReport(msgid, type);

        Intent intent = new Intent("Async");
        intent.putExtra("type", 3);
        intent.putExtra("mst", 50);
        intent.putExtra("rep", type);
        intent.putExtra("_id", msgid);

        Sound.Play(context, 5);

        context.sendBroadcast(intent);
    }
}
