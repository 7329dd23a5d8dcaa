/*
 * Guesses the charset of a byte array by feeding all of it to a juniversalchardet
 * UniversalDetector in one call, with "UTF-8" as the fallback.
 */
package com.pridalin.zdllq.utils;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of text bytes with juniversalchardet.
 */
public class EncodingDetect {

	/**
	 * Returns the Java name of the detected charset (e.g. "GB18030", "UTF-8", "BIG5"), or
	 * "UTF-8" when nothing can be told (e.g. plain ASCII).
	 */
	public static String getDetect(byte[] data) {
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(data, 0, data.length);
		// dataEnd marks the input as complete so the detector settles on its guess; without a
		// confident result getDetectedCharset is null.
		detector.dataEnd();
		String charset = detector.getDetectedCharset();
		return charset != null ? charset : "UTF-8";
	}
}
