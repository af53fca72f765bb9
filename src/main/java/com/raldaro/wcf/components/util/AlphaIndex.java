package com.raldaro.wcf.components.util;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;
import org.jetbrains.annotations.NotNull;

public class AlphaIndex {

	// soft keys, soft values, purge cleared entries
	private static final Map<String, String> ALPHA_INDEXES = Collections
			.synchronizedMap(new ReferenceMap(1, 1, true));

	/**
	 * prevents this class from being instantiated.
	 */
	private AlphaIndex() {
	}

	/**
	 * The index is folded into 1..52, so 0, 52 and 104 all map to 52 and 53 maps to 1.
	 */
	@NotNull
	public static String constructAlphaIndex(int index, @NotNull String alphabet) {

		// wrap around every 52 indexes; a multiple of 52 maps to 52 instead of 0
		if (index % 52 == 0) {
			index = 52;
		} else {
			index = index % 52; // so we get the same thing when we're over 52*2, 52*3, etc.
		}

		String key = alphabet + index; // key is the alphabet then the number, so if two different
										// alphabets exist then
		// they will never conflict

		String alphaIndex = ALPHA_INDEXES.get(key); // look up the previous map

		if (alphaIndex == null) // if we didn't find it, get it/store it in the map
		{

			StringBuilder alphaBuffer = new StringBuilder(64);
			int startChar = 0; // we always start with the first one in the alphabet string
			int numChars = alphabet.length(); // number of how many letters are in the alphabet
			// With a 26-character alphabet and index 28, remainder is 1 and numTimes is 1, giving
			// the character at position 1 written twice. An empty alphabet throws
			// ArithmeticException here.
			int remainder = (index - 1) % numChars; // returns which index
			int numTimes = (index - 1) / numChars; // returns the number of repetitions for the
													// string

			for (int i = 0; i < numTimes + 1; i++) {

				alphaBuffer.append(alphabet.charAt(startChar + remainder));
			}
			alphaIndex = alphaBuffer.toString();
			// Entries can be reclaimed from the cache at any time. A missing entry is simply
			// recomputed.
			ALPHA_INDEXES.put(key, alphaIndex); // put into map so never calculated again
		}
		return alphaIndex;
	}
}
