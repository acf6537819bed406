package com.raldatro.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Switches the chat's input between the keyboard and the smiles pager. */
public class ChatExtra {

	public static boolean visSmiles = false;
	public static boolean visKeyboard = false;
	private final Context context;
	private ViewPager mViewPager;
	private EditText messageText;
	/** What the back key does now: 0 closes the chat, 5 hides the smiles, 6 closes the drawer. */
	private int backBut = 0;

	/**
	 * The two flags are static, so making a new ChatExtra resets them for every holder.
	 */
	public ChatExtra(Context context, SharedPreferences pref) {
		this.context = context;
		visSmiles = false;
		visKeyboard = false;
	}

	public void setMViewPager(ViewPager pager) {
		mViewPager = pager;
	}

	/** The height the chat screen gives the smiles pager. */
	public int getPagerHeight(LinearLayout chatCont) {
		// This is the layout height from the params, not the measured one, so it can be a
		// MATCH_PARENT or WRAP_CONTENT constant.
		return chatCont.findViewById(R.id.pager).getLayoutParams().height;
	}

	public void setMessageText(EditText editText) {
		messageText = editText;
	}

	/** 3 shows the smiles and hides the keyboard, 4 hides the smiles and shows the keyboard. */
	public void switchView(int view) {
		// Any view other than 3 or 4 changes nothing.
		if (view == 3) {
			// switchView(3) needs both the pager and messageText set first. Only hideSmiles checks
			// for a null pager.
			hideKeyboard();
			mViewPager.setVisibility(View.VISIBLE);
			visSmiles = true;
			visKeyboard = false;
		} else if (view == 4) {
			hideSmiles();
			messageText.requestFocus();
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(messageText, 0);
			visSmiles = false;
			visKeyboard = true;
		}
	}

	public void hideSmiles() {
		if (mViewPager != null)
			mViewPager.setVisibility(View.GONE);
	}

	public void hideKeyboard() {
		// messageText must be set first, because its window token picks the window to close.
		ChatActivity.closeKeyboard(context, messageText.getWindowToken());
	}

	public void setBackBut(int state) {
		backBut = state;
	}
}
