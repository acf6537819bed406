/*
 * Reacts to connectivity broadcasts: when the active network is connected it makes sure the TCP
 * service is running; otherwise it stops the service, closes and clears the shared socket, and
 * broadcasts a type 5000 message with empty text.
 */
package com.raldatro.chat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.raldatro.chat.C;

import java.io.IOException;

public class TCP_network_listener extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
            {
                TCP.isTCPRunning(context);
                C.log("starting");
            }
            else
            {
                C.log("stopping");
                context.stopService(new Intent(context, TCP.class));
                // Clearing the static socket here makes TCP.isConnected report a disconnect
                // straight away.
                try {if(TCP_socket.socket != null) {TCP_socket.socket.close(); } TCP_socket.socket = null; } catch (IOException e) {e.printStackTrace();}
                TCP.send(context, 5000, "", "TCP_network_listener");
            }
        }
    }
}
