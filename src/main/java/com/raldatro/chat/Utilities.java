package com.raldatro.chat;

public class Utilities {

	/** How far current is into total, in percent. */
	public double getProgressPercentage(long current, long total) {
		// Casting before multiplying avoids long overflow and truncation, so 1 of 3 gives 33.33. A
		// total of 0 gives Infinity, or NaN when current is also 0.
		return (double) current * 100 / total;
	}
}
