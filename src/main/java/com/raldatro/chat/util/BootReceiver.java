/*
 * Starts the TCP service for every broadcast this receiver gets; the intent's action is never
 * checked, so any delivered broadcast triggers it.
 */
package com.raldatro.chat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver 
{    
    @Override
    public void onReceive(Context context, Intent intent) 
    {        
            Intent myIntent = new Intent(context, TCP.class);
            context.startService(myIntent);
    }
}
