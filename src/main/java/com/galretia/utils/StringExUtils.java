package com.galretia.utils;

/**
 * String Helper.
 */
public final class StringExUtils {

	/**
	 * Constructor.
	 */
	private StringExUtils() {
	}

	/**
	 * Only these characters take part in the similarity. Case is folded first, and everything
	 * else, including accented letters, is dropped.
	 */
	private static final String COMP_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

	/**
	 * Compute Levenshtein distance between two strings.
	 * @param str1 First string.
	 * @param str2 Second string.
	 * @return Levenshtein distance between str1 and str2.
	 */
	private static int levenshteinDistance(final String str1, final String str2) {
		 // Full (n+1)x(m+1) table. Row 0 and column 0 hold the cost of building a prefix from an
		 // empty string. For example, "kitten" to "sitting" gives 3.
		 int[][] distance
        = new int[str1.length()+1][str2.length()+1];
 
		 for (int i=0;i<=str1.length();i++) {
			 distance[i][0] = i;
		 }
		 for (int j=0;j<=str2.length();j++) {
			 distance[0][j]=j;
		 }
		 for (int i=1;i<=str1.length();i++) {
			 for (int j=1;j<=str2.length();j++) {
				 if (str1.charAt(i-1)==str2.charAt(j-1)) {
					 distance[i][j] = distance[i-1][j-1];
				 } else {
					 // The minimum of deletion, insertion and substitution, plus 1.
					 distance[i][j] = Math.min(distance[i-1][j],
		             Math.min(distance[i][j-1],
		             distance[i-1][j-1])) + 1;
				 }
			 }
		 }
		 return distance[str1.length()][str2.length()];
	}
	
	/**
	 * Compute percentage of similarity between two strings (based on Levenshtein distance).
	 * @param str1 First string.
	 * @param str2 Second string.
	 * @return Percentage of similarity between str1 and str2.
	 */
	public static double getStringSimilarity(final String str1, final String str2) {
		// Two empty strings are fully similar. This also avoids dividing by zero below.
		if (str1.length() == 0 && str2.length() == 0) {
			return 100.0;
		}

		StringBuffer s1 = new StringBuffer();
		String lwCpStr1 = str1.toLowerCase();
		for (int i = 0; i < str1.length(); i++) {
			char curChar = lwCpStr1.charAt(i);
			if (COMP_CHARS.indexOf(curChar) > -1) {
				s1.append(curChar);
			}
		}

		StringBuffer s2 = new StringBuffer();
		String lwCpStr2 = str2.toLowerCase();
		for (int i = 0; i < str2.length(); i++) {
			char curChar = lwCpStr2.charAt(i);
			if (COMP_CHARS.indexOf(curChar) > -1) {
				s2.append(curChar);
			}
		}	

		// Strings left empty by the filter, such as two strings of punctuation only, also count as
		// 100%.
		if (s1.length() == 0 && s2.length() == 0) {
			return 100.0;
		}

		int lev = levenshteinDistance(s1.toString(), s2.toString());
		// The distance is scaled by the longer filtered string. For example, "Foo-Bar" vs "foobaz"
		// gives "foobar" vs "foobaz", distance 1 of 6, so 83.33.
		return 100.0 - (lev * 100.0 / Math.max(s1.length(), s2.length()));
	}

}
