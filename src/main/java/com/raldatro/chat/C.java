/*
 * Holds settings used across the whole app: the server address, which the system property
 * "chat.server" can override, ports, keys, limits and feature flags. It also holds static state
 * that screens share and a log helper.
 */
package com.raldatro.chat;

import android.util.Log;

import java.net.Socket;

public class C {
	
	public static final String server = System.getProperty("chat.server", "203.0.113.10");	
	public static final int port = 6222;
	public static final int httpport = 6223;
	public static final String API_KEY = "qwertyuiopoiuytrewq";

	public static Socket socket = null;
	public static final String app = "messenger";
	public static final String DB = "messenger";

	/**
	 * Set to false in an activity's onResume and to true in its onPause.
	 */
	public static boolean isInBackground = false;
	
	public static final int smilesMax = 25;
	public static final Integer groupMax = 100;
	public static final String admob_banner1 = "ca-app-pub-00000000000000/00000000";
	
	final static boolean chatLimitEnabled = false;
	final static boolean wallEnabled = false;
	final static boolean admobEnabled = false;

	public static int versionCode = 0;
	public static String packageName = "";


	/**
	 * Logs every message at error level under one fixed tag.
	 */
	public static void log(String text) { 
		Log.e("Messenger", text);
	}
}
