package com.raldatro.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The open chat's rows as parallel lists. */
public class ChatStruct {

	/** The smiles known to the app and their pictures; a [name] in a text shows the picture. */
	public static final String[] smiles = {"smile", "wink", "sad", "love"};
	/**
	 * smileIcons[i] is the picture of smiles[i]. Both arrays need the same length and order.
	 */
	public static final int[] smileIcons = {R.drawable.smile_smile, R.drawable.smile_wink, R.drawable.smile_sad, R.drawable.smile_love};
	/**
	 * \w matches letters, digits and underscore, so "[smile]" matches and "[big smile]" does not.
	 */
	private static final Pattern smileTag = Pattern.compile("\\[(\\w+)\\]");

	public ArrayList<Long> chatListId = new ArrayList<Long>();
	public ArrayList<String> chatList = new ArrayList<String>();
	public ArrayList<Integer> chatListType = new ArrayList<Integer>();
	public ArrayList<String> chatListUser = new ArrayList<String>();
	public ArrayList<Integer> chatListTime = new ArrayList<Integer>();
	public ArrayList<Integer> chatListReport = new ArrayList<Integer>();
	public ArrayList<Integer> chatListColor = new ArrayList<Integer>();
	public ArrayList<Boolean> chatListHead = new ArrayList<Boolean>();
	public ArrayList<Integer> chatListView = new ArrayList<Integer>();
	public SparseBooleanArray chatListSelected = new SparseBooleanArray();
	public boolean contextMenu = false;

	/** Empties the rows and the selection; the row layouts stay. */
	public void reset() {
		chatListId.clear();
		chatList.clear();
		chatListType.clear();
		chatListUser.clear();
		chatListTime.clear();
		chatListReport.clear();
		chatListColor.clear();
		chatListHead.clear();
		chatListSelected.clear();
		contextMenu = false;
	}

	public Spannable getSmiledText(Context context, String text) {
		return getSmiledText2(context, text, 0);
	}

	/** The text with each [name] of a known smile shown as its picture, size x 6dp high (0: its own size). */
	public Spannable getSmiledText2(Context context, String text, int size) {
		// Each call builds a new Spannable, and text must not be null.
		Spannable spannable = new SpannableString(text);
		Matcher m = smileTag.matcher(text);
		while (m.find()) {
			int i = Arrays.asList(smiles).indexOf(m.group(1));
			// An unknown [name] stays as plain text.
			if (i < 0)
				continue;
			Drawable d = context.getResources().getDrawable(smileIcons[i]);
			// Size 4 at density 2.0 gives 4 × 6 × 2 = 48 px. Size 0 uses the intrinsic width for
			// both sides, so the picture is always square.
			int side = size > 0 ? (int) (size * 6 * context.getResources().getDisplayMetrics().density) : d.getIntrinsicWidth();
			d.setBounds(0, 0, side, side);
			// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the picture span.
			spannable.setSpan(new ImageSpan(d), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
