/*
 * Keeps one TCP connection to C.server open as a sticky Android service and relays JSON text
 * through it. Outgoing text goes from send as an "Async" broadcast of type 1 to the service's
 * receiver and onMsgSend, which adds fields and posts it to the socket thread. Replies come back
 * through the main-thread handler to onMsgReceived, TCP_parser and a type 2 broadcast. A 30-second
 * timer drives keepAlive, which checks the connection from the static request and reply
 * timestamps, restarts the service when a check fails and sends alive packets.
 */
package com.raldatro.chat.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.raldatro.chat.C;
import com.raldatro.chat.db.DataBaseAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TCP extends Service
{
    Handler handler;
    /**
     * Static so the static helpers such as keepAlive and sendAlivePacket can reach them; they stay
     * null until onStartCommand runs.
     */
    static Context context;
    static SharedPreferences pref;
    static DataBaseAdapter db;

    private static String tag = "TCP";
    private static Timer timer = new Timer();
    private static Long aliveTimeRequest = System.currentTimeMillis();
    private static Long aliveTimeResponse = System.currentTimeMillis();
    /**
     * Time of the last forced restart; because it starts at 0, the first restartTCP call is never
     * held back.
     */
    private static Long aliveTimeRestart = 0L;
    public static TCP_socket clientThread;
    String response = "";

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Resetting both stamps gives the new connection five minutes of grace in isConnected and
        // holds off restartTCP for 30 seconds.
        aliveTimeResponse = aliveTimeRestart = System.currentTimeMillis();

        C.log("Starting Service");

        context = getApplicationContext();

        pref = PreferenceManager.getDefaultSharedPreferences(context);
        db = new DataBaseAdapter(context);

        filter.addAction("Async");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(receiver, filter, getPackageName() + ".ASYNC", null);

        // Built on the main thread, so it uses the main looper and onMsgReceived runs there; the
        // socket's reader thread posts each packet to it.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                onMsgReceived(msg.obj.toString()); //main activity's listener
            }

        };

        clientThread = new TCP_socket(context, handler, C.server, C.port);
        new Thread(clientThread).start();
        // A cancelled Timer accepts no new tasks, so it is replaced; cancelling first keeps a
        // repeated start from leaving two timers running.
        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new keepAliveTimer(), 0, 30000);

        keepAlive();

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try{ unregisterReceiver(receiver); }catch (IllegalArgumentException e){};
        timer.cancel();
        if(clientThread != null && clientThread.sendHandler != null) clientThread.sendHandler.getLooper().quit();
        try {if(TCP_socket.socket != null) {TCP_socket.socket.close(); } TCP_socket.socket = null; } catch (IOException e) {e.printStackTrace();}
    }

    private class keepAliveTimer extends TimerTask
    {
        @Override
        public void run()
        {
            keepAlive();
        }

    }

    /**
     * Checks in order and stops at the first failure, asking for a restart and returning false: no
     * socket, socket never connected, no client thread, no reply for over 300000 ms, or the last
     * send more than 45000 ms after the last reply. Example: a reply at t=0 and a send at t=50 s
     * give 50000 > 45000. Because restartTCP is throttled, false does not always mean a restart
     * happened.
     */
    public static boolean isConnected(Context context)
    {
        boolean isConnected = true;

        if(TCP_socket.socket == null){
            restartTCP(context); C.log("restart1"); isConnected = false;
        } else if(!TCP_socket.socket.isConnected()){
            restartTCP(context); C.log("restart2"); isConnected = false;
        }else if(clientThread == null) {
            restartTCP(context); C.log("restart3"); isConnected = false;
        }else if((System.currentTimeMillis() - aliveTimeResponse) > (60000 * 5)) {
            restartTCP(context); C.log("restart4"); isConnected = false;
        } else if(aliveTimeRequest - aliveTimeResponse > 15000 * 3) {
            restartTCP(context); C.log("restart5:"+aliveTimeRequest +":"+ aliveTimeResponse); isConnected = false;
        }

        return isConnected;
    }

    /**
     * Stops the service, closes and clears the shared socket, and lets isTCPRunning start the
     * service again if it is not listed; calls within 30000 ms of the previous restart do nothing.
     */
    private static void restartTCP(Context context){

        if((System.currentTimeMillis() - aliveTimeRestart) > 30000) {
            aliveTimeRestart = System.currentTimeMillis();
            context.stopService(new Intent(context, TCP.class));
            try {if(TCP_socket.socket != null) {TCP_socket.socket.close(); }TCP_socket.socket = null; isTCPRunning(context); } catch (IOException e) {e.printStackTrace();}
            C.log("restarted");
        }
    }

    /**
     * Doubles as a launcher: when the service is listed it sends a keep-alive and returns true,
     * otherwise it starts the service and returns false.
     */
    public static boolean isTCPRunning(Context context)
    {
        C.log("Launching1");
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (TCP.class.getName().equals(service.service.getClassName())) {
                keepAlive();
                return true;
            }
        }
        C.log("Launching2");
        Intent i = new Intent(context, TCP.class); i.putExtra("type", 1);
        context.startService(i);
        return false;
    }

    /**
     * isConnected runs first, so a failed check can restart the service before anything is sent.
     * An alive packet goes out only after 20 s without a send, or 200 s while C.isInBackground is
     * true; with the 30 s timer, a background send at t=0 is next repeated at 210 s.
     */
    private static void keepAlive()
    {
        if(context != null) isConnected(context);

        int interval = 20;
        if(C.isInBackground) interval = 200;

        if(System.currentTimeMillis() - aliveTimeRequest >= interval * 1000) {
            C.log("ALIVE:"+interval);
            sendAlivePacket();
        }
    }

    public static void sendAlivePacket(){

        aliveTimeRequest = System.currentTimeMillis();

        if(pref== null || context== null || db==null) return;

        pref = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject msgjs = new JSONObject();
        try {
            msgjs.put("cmd", "alive");
            msgjs.put("time", System.currentTimeMillis());
            msgjs.put("phone", pref.getString("LOGIN",""));
            msgjs.put("token", pref.getString("ID",""));

            send(context,1, String.valueOf(msgjs), tag);

            if(db == null) db = new DataBaseAdapter(context);
            db.open();
            // Every cached offline message is resent with each alive packet until a "report1"
            // reply makes TCP_parser delete it; data3 values of 10 characters or fewer are
            // skipped.
            Cursor c = db.getMessageOffline();
            while(c.moveToNext())
            {
                if(c.getString(c.getColumnIndexOrThrow("data3")).length() > 10){
                    C.log(c.getString(c.getColumnIndexOrThrow("data3")).length()+"GETTING CACHE:"+c.getString(c.getColumnIndexOrThrow("data3")));
                    send(context, 1,c.getString(c.getColumnIndexOrThrow("data3")), tag);
                }
            }
            c.close();

        } catch (JSONException e) {e.printStackTrace();}
    }

    IntentFilter filter = new IntentFilter();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bdl = intent.getExtras();
            if(bdl != null)
            {
                // Only type 1 is forwarded; the type 2 echoes from sendBroadcast also arrive here
                // and are ignored.
                if(bdl.containsKey("tag") && bdl.containsKey("type"))
                {
                    String msg = bdl.getString("msg");

                if (bdl.getInt("type") == 1)
                    onMsgSend(msg);
                }
            }
        }
    };

    /**
     * If data is not valid JSON the exception is printed and the text is sent without the added
     * fields.
     */
    private void onMsgSend(String data) {

        try {
            JSONObject datajs = new JSONObject(data);
            datajs.put("apikey", "YOUR_API_KEY");
            datajs.put("v", C.versionCode);
            datajs.put("p", C.packageName);

            data = String.valueOf(datajs);

        } catch (JSONException e) {e.printStackTrace();}

        try {
            Message msg = new Message();
            // Must match the value sendHandler checks, or the socket thread drops the message.
            msg.what = 2130;
            msg.obj = data;

            // With no client thread this call only starts one and the message is not posted;
            // sendHandler is also null until that thread has connected and prepared its looper.
            if (clientThread == null) {
                clientThread = new TCP_socket(context, handler, C.server, C.port);
                new Thread(clientThread).start();
            }
            else {
                if (clientThread.sendHandler != null)
                    clientThread.sendHandler.sendMessage(msg);
                aliveTimeRequest = System.currentTimeMillis();
            }

        } catch (Exception e) {e.printStackTrace();}
    }

    public void onMsgReceived(String msg)
    {
        C.log("RECEIVED:"+msg);

        // This stamp is what keeps isConnected from restarting a connection that is still
        // receiving.
        aliveTimeResponse = System.currentTimeMillis();

        TCP_parser.incomming(msg, context, db, pref);

        sendBroadcast(context, 2, msg, tag);
    }

    public static void send(Context context_, int type, String msg, String tag)
    {
        C.log("outgoing:"+msg);

        Intent broadCastIntent = new Intent("Async");
        broadCastIntent.putExtra("tag", tag);
        broadCastIntent.putExtra("msg", msg);
        broadCastIntent.putExtra("type", type);
        broadCastIntent.setPackage(context_.getPackageName());
        context_.sendBroadcast(broadCastIntent);
    }

    public void sendBroadcast(Context context, int success, String msg, String tag)
    {
        Intent broadCastIntent = new Intent("Async");
        broadCastIntent.putExtra("tag", tag);
        broadCastIntent.putExtra("msg", msg);
        broadCastIntent.putExtra("msg_type", "incomming");
        broadCastIntent.putExtra("type", 2);
        broadCastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadCastIntent);
    }

    public static boolean isNetAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
