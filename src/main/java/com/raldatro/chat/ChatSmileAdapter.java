/*
 * Pages the smiles of ChatStruct.smiles into fragments of C.smilesMax each, with the page count
 * rounded up. Each SmilePage rebuilds the ordered list from getSmiles when its view is made, and
 * takes its own slice by page index. The list puts recently used names from the smiles table
 * first, then the rest in ChatStruct order. A tap hands the name to ChatActivity.addChar and puts
 * it at the front of ChatActivity.EmojiEditTextNow.
 */
package com.raldatro.chat;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.raldatro.chat.db.DataBaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/** The smiles pager: pages of C.smilesMax smiles, the recently used first. */
public class ChatSmileAdapter extends FragmentPagerAdapter {

	public ChatSmileAdapter(FragmentManager fm, Context context) {
		super(fm);
	}

	/** The known smiles, the recently used (db.getSmiles()) first. */
	static ArrayList<String> getSmiles(Context context) {
		// Only table names that are also in ChatStruct.smiles are kept, and the name column is the
		// table's key. So the list holds each known smile once, smiles.length entries in all.
		ArrayList<String> names = new ArrayList<String>();
		DataBaseAdapter db = new DataBaseAdapter(context);
		db.open();
		Cursor c = db.getSmiles();
		while (c.moveToNext())
			if (Arrays.asList(ChatStruct.smiles).contains(c.getString(0)))
				names.add(c.getString(0));
		c.close();
		db.close();
		for (String name : ChatStruct.smiles)
			if (!names.contains(name))
				names.add(name);
		return names;
	}

	@Override
	public Fragment getItem(int position) {
		// The page index goes in the arguments bundle, which the fragment reads back when its view
		// is created.
		Fragment page = new SmilePage();
		Bundle args = new Bundle();
		args.putInt("page", position);
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount() {
		// Ceiling division: with 4 smiles and a smilesMax of 3, (4 + 3 - 1) / 3 = 2 pages.
		return (ChatStruct.smiles.length + C.smilesMax - 1) / C.smilesMax;
	}

	/** Every page is made again on notifyDataSetChanged, so the recent smiles come first. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public static class SmilePage extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			GridLayout grid = new GridLayout(getActivity());
			grid.setColumnCount(8);
			ArrayList<String> names = getSmiles(getActivity());
			// With a smilesMax of 3 and 4 smiles, page 1 spans from 3 to min(6, 4) = 4, so the
			// last page may be short.
			int from = getArguments().getInt("page") * C.smilesMax;
			for (final String name : names.subList(from, Math.min(from + C.smilesMax, names.size()))) {
				ImageView smile = new ImageView(getActivity());
				// smileIcons runs parallel to ChatStruct.smiles, so the name's index there picks
				// its picture.
				smile.setImageResource(ChatStruct.smileIcons[Arrays.asList(ChatStruct.smiles).indexOf(name)]);
				smile.setPadding(12, 12, 12, 12);
				smile.setTag(name);
				smile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatActivity.addChar(name);
						ChatActivity.EmojiEditTextNow.add(0, name);
					}
				});
				grid.addView(smile);
			}
			return grid;
		}
	}
}
