/*
 * Sorts a directory listing into a new array with a comparator that puts directories before files
 * and orders each group by name.
 */
package com.pridalin.zdllq.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders directory listings for the file browser.
 */
public class FileWrapper {

	private static final Comparator<File> DIRS_FIRST_BY_NAME = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			boolean aDir = a.isDirectory();
			boolean bDir = b.isDirectory();
			if (aDir != bDir) {
				return aDir ? -1 : 1;
			}
			// Names equal ignoring case fall back to a case-sensitive compare so the order is
			// fixed, e.g. "A.txt", then "a.txt", then "b.txt".
			int c = a.getName().compareToIgnoreCase(b.getName());
			return c != 0 ? c : a.getName().compareTo(b.getName());
		}
	};

	/**
	 * Returns the files sorted with directories first, then by name ignoring case. A null listing
	 * (an unreadable directory) gives an empty array.
	 */
	public static File[] getSortedFiles(File[] files) {
		if (files == null) {
			return new File[0];
		}
		// Sorting a clone leaves the caller's array in its original order.
		File[] sorted = files.clone();
		Arrays.sort(sorted, DIRS_FIRST_BY_NAME);
		return sorted;
	}
}
