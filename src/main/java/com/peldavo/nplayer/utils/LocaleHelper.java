package com.peldavo.nplayer.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Language code helpers.
 */
public class LocaleHelper {

	// ISO 639-2 bibliographic codes that differ from the terminology codes
	private static final Map<String, String> B_TO_T = new HashMap<String, String>();
	static {
		String[] pairs = { "alb", "sqi", "arm", "hye", "baq", "eus", "bur", "mya", "chi", "zho", "cze", "ces",
				"dut", "nld", "fre", "fra", "geo", "kat", "ger", "deu", "gre", "ell", "ice", "isl", "mac", "mkd",
				"mao", "mri", "may", "msa", "per", "fas", "rum", "ron", "slo", "slk", "tib", "bod", "wel", "cym" };
		for (int i = 0; i < pairs.length; i += 2)
			B_TO_T.put(pairs[i], pairs[i + 1]);
	}

	/** Returns the ISO 639-2/T code for a 639-2/B code; any other code comes back as given. */
	public static String isoBCodeToTCode(String code) {
		if (code == null)
			return "";
		String t = B_TO_T.get(code.toLowerCase());
		return t != null ? t : code;
	}
}
