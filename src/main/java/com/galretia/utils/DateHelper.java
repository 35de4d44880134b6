/*
 * Converts between Date values and the text forms of RSS feeds, namely RFC 822, ISO 8601 and a
 * fixed list of looser patterns, and formats a duration in seconds as localized text.
 * parseDateFromRSS tries RFC 822, then ISO 8601, then each entry of EXOTICFORMATS in order, and
 * returns the first success. Every format getter builds a new SimpleDateFormat, so calls share no
 * parser state.
 */
package com.galretia.utils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateHelper {

	/**
	 * Inputs of this length or shorter are rejected by parseISO8601 before any parsing.
	 */
	public static final int MINLENGTH = 3;
	public static final int LASTCOLON = 3;
	/**
	 * In RFC 822 text with a two-digit year, the last colon sits at index 20; with a four-digit
	 * year it sits at index 22.
	 */
	public static final int DATEYEAR2DIGIT = 20;

	public static final String ISO8601FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String RFC822DATEFORMATY2 = "EEE', 'dd' 'MMM' 'yy' 'HH:mm:ss' 'z";
	public static final String RFC822DATEFORMAT = "EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'z";

    private DateHelper() {
    }

    public static SimpleDateFormat getNewDateFormatRFC822Y2() {
    	return new SimpleDateFormat(RFC822DATEFORMATY2, Locale.US);
    }

    public static SimpleDateFormat getNewDateFormatRFC822() {
    	return new SimpleDateFormat(RFC822DATEFORMAT, Locale.US);
    }

    public static String formatRFC822(Date aDate){
    	return getNewDateFormatRFC822().format(aDate);
    }

    public static SimpleDateFormat getNewDateFormatISO8601() {
        return new SimpleDateFormat(ISO8601FORMAT);
    }

    /**
     * SimpleDateFormat writes the offset as "+0200", so a colon is put before its last two digits,
     * giving "+02:00".
     */
    public static String formatISO8601(Date aDate){
    	String result = getNewDateFormatISO8601().format(aDate);
    	return result.substring(0, result.length()-2) + ':' + result.substring(result.length()-2);
    }

	public static Date parseISO8601(String aDate) throws ParseException {

		// Only a rough check of the input; the actual validation is left to the date format.

		if (aDate == null || aDate.length() <= MINLENGTH){
			throw new ParseException(aDate, 0);
		}

		// The Z pattern of SimpleDateFormat does not accept a colon in the offset, so it is removed.

		String tmp = aDate;

		// A colon three characters from the end marks an offset such as "+02:00", which becomes
		// "+0200".
		if (aDate.charAt(aDate.length()-LASTCOLON) == ':'){
			// Offset written as +hh:mm

			tmp = aDate.substring(0,aDate.length()-LASTCOLON)+aDate.substring(aDate.length()-2);
		}

		return getNewDateFormatISO8601().parse(tmp);
	}

	public static Date parseRFC822(String aDate) throws ParseException {

		if(aDate != null && aDate.length() > 0) {
			int tzr = aDate.lastIndexOf(':');
			// Only a last colon past index 20 selects the four-digit-year pattern; any other
			// input, including null or empty, goes to the two-digit one.
			if(tzr > DATEYEAR2DIGIT) return getNewDateFormatRFC822().parse(aDate);
		}
		return getNewDateFormatRFC822Y2().parse(aDate);

	}

	public static Date parseDateFromRSS(String date) throws ParseException {
        try{
        	return parseRFC822(date);
        }catch (java.text.ParseException e){
        	ParseException lastEx = e;
            try {
                return parseISO8601(date);
            } catch (ParseException e2) {
                lastEx = e2;
            }

            // Fall back to trying each of the exotic formats in turn.
            // More formats can be supported by adding them to the EXOTICFORMATS array.

            for (int i = 0 ; i < EXOTICFORMATS.length ; i++) {
                Locale l = EXOTICFORMATS[i].locale;
                String f = EXOTICFORMATS[i].format;
                DateFormatSymbols fs = EXOTICFORMATS[i].symbols;
                SimpleDateFormat sdf = null;
                if (l!=null) {
                    sdf = new SimpleDateFormat(f, l);
                } else if(fs!=null){
                    sdf = new SimpleDateFormat(f, fs);
                }
                if (sdf!=null) {
                    try {
                        return sdf.parse(date);
                    } catch(ParseException e2) {
                        lastEx = e2;
                    }
                }
            }
            if (lastEx!=null) {
                // The exception from the last format tried is the one thrown.
                throw lastEx;
            } else {
                return null;
            }
        }
    }

	/**
	 * This must be declared and set up before EXOTICFORMATS, whose last entry reads it during
	 * static initialization.
	 */
	static private DateFormatSymbols dfsFrench = new DateFormatSymbols(Locale.FRENCH);
	static {
        // Index 0 stays empty because Calendar numbers weekdays from 1 (Sunday) to 7.
        dfsFrench.setShortWeekdays(new String[]{"","dim","lun","mar","mer","jeu","ven","sam"});
    };

    private static final ExoticDateFormat[] EXOTICFORMATS = new ExoticDateFormat[]{
    	new ExoticDateFormat("MMMM' 'dd' 'yyyy' 'HH:mm:ss",Locale.US),
    	new ExoticDateFormat("dd/MM/yyyy",Locale.US),
    	new ExoticDateFormat("MMM d yyyy, hh:mm a",Locale.US),
    	new ExoticDateFormat("EEE, d MMM yyyy",Locale.US),
    	new ExoticDateFormat("EEEE d, MMMM yyyy HH:mm:ss z",Locale.US),
    	new ExoticDateFormat("dd MMM yyyy HH:mm:ss Z",Locale.US),
    	new ExoticDateFormat("d MMM yyyy HH:mm Z",Locale.US),
    	new ExoticDateFormat("EEE, d MMM yyyy HH:mm:ss Z",dfsFrench)
    };

    /**
     * Each constructor sets one of locale or symbols, and parseDateFromRSS uses the locale when it
     * is present.
     */
    private static class ExoticDateFormat {
    	private String format = null;
    	private Locale locale = null;
    	private DateFormatSymbols symbols = null;

    	public ExoticDateFormat(String fm, Locale loc) { format = fm; locale = loc;}
    	public ExoticDateFormat(String fm, DateFormatSymbols syms) { format = fm; symbols = syms;}
    }

	/**
	 * Splits a count of seconds into hours, minutes and seconds and picks the message for the
	 * largest non-zero unit; 3725 gives 1, 2 and 5 and uses "$ui.DurationHours".
	 */
	public static String getDuration(long duration) {

		long hours = duration / 3600;
		long minutes = (duration - (hours * 3600)) / 60;
		long seconds = duration - (hours * 3600) - (minutes * 60);


		if (hours > 0) {
			return LocaleMessageManager.getInstance().getMessage("$ui.DurationHours", new String[] {
					String.valueOf(hours),
					String.valueOf(minutes),
					String.valueOf(seconds) });
		} else if (minutes > 0) {
			return LocaleMessageManager.getInstance().getMessage("$ui.DurationMinutes", new String[] {
					String.valueOf(minutes),
					String.valueOf(seconds) });
		} else {
			return LocaleMessageManager.getInstance().getMessage("$ui.DurationSeconds", new String[] { String.valueOf(seconds) });
		}

	}
}
