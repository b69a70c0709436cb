/*
 * Converts between text, numbers, dates and packed integers for parsing input and for display. The
 * number parsers accept a 0x prefix or h suffix for hex, and parseInt and parseSerial map bad
 * input to 0. The list parsers expand comma or semicolon separated values and ranges through those
 * single-value parsers. The date helpers pack a date as year, month and day fields and a time as
 * hour, minute and second bytes in one int, in both directions, using the default Calendar. String
 * helpers build display names from enum-style constants and collect regex groups.
 */
package de.talvatia.common;

import de.talvatia.model.VersionNumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Format {

    public static byte parseByte(String byteString) {
        // Only lowercase 0x and h are recognised; values outside -128 to 127, such as 0xFF, throw
        // NumberFormatException since nothing is caught here.
        if (byteString.startsWith("0x")){
            return Byte.parseByte(byteString.substring(2), 16);
        } else if(byteString.endsWith("h")){
            return Byte.parseByte(byteString.substring(0, byteString.length()-1), 16);
        } else {
            return Byte.parseByte(byteString);
        }
    }

    public static int parseInt(String intString){
        try {
            if (intString.startsWith("0x")){
                return Integer.parseInt(intString.substring(2), 16);
            } else if(intString.endsWith("h")){
                return Integer.parseInt(intString.substring(0, intString.length()-1), 16);
            } else {
                return Integer.parseInt(intString);
            }
        } catch(NumberFormatException e){
            // Unparseable text, including an empty string, yields 0, which the list parsers treat
            // as invalid.
            return 0x00;
        }
    }

    public static List<Integer> parseInts(final String txt) {
        List<Integer> completeList = new ArrayList<>();
        // Example: "1,3-5;8" gives 1, 3, 4, 5, 8. Each part is a single value or a min-max range,
        // and hex forms work in both.
        for (String ruleEntry : txt.split("[,;]")) {
            if (ruleEntry.contains("-")) {
                final String[] ranges = ruleEntry.split("[-]");
                final int min = parseInt(ranges[0]);
                final int max = parseInt(ranges[1]);
                // Only positive bounds with max above min expand, so 5-5 and 5-3 add nothing;
                // duplicates across parts are kept. A part such as 3- leaves split with one
                // element, and ranges[1] throws ArrayIndexOutOfBoundsException.
                if (min > 0 && max > 0 && max > min) {
                    for (int i = min; i <= max; i++) {
                        completeList.add(i);
                    }
                }
            } else if (ruleEntry.length() > 0) {
                final int entry = parseInt(ruleEntry);
                if (entry > 0) {
                    completeList.add(entry);
                }
            }
        }
        return completeList;
    }

    public static float parseFloat(String floatString){
        // Accepts a decimal comma: 1,5 parses as 1.5.
        if(floatString.contains(",")){
            floatString = floatString.replace(",", ".");
        }
        return Float.parseFloat(floatString);
    }

    public static String formatFloat(final float value, final int fracDigits){
        // Nonzero magnitudes below 1 use scientific notation, so 0.00123 with 2 digits gives
        // 1.23e-03; zero and larger magnitudes use fixed notation, so 3.14159 gives 3.14.
        // Locale.ENGLISH keeps the dot as the decimal separator.
        if(value > 0 && value < 1){
            return String.format(Locale.ENGLISH, "%." + fracDigits + "e", value);
        } else if (value < 0 && value > -1){
            return String.format(Locale.ENGLISH, "%." + fracDigits + "e", value);
        } else {
            return String.format(Locale.ENGLISH, "%." + fracDigits + "f", value);
        }
    }

    public static String formatFloat(final float value){
        return formatFloat(value, 2);
    }

    public static int parseSerial(String serial){
        try {
            // The uppercase S prefix is optional: S00042 and 42 both give 42, and anything
            // unparseable gives 0.
            if(serial.startsWith("S")){
                return Integer.parseInt(serial.substring(1));
            } else {
                return Integer.parseInt(serial);
            }
        } catch(NumberFormatException e){
            return 0;
        }
    }

    public static List<Integer> parseSerials(final String txt) {
        List<Integer> completeList = new ArrayList<>();
        // Same rules as parseInts but with serial parts, so S00010-S00012 gives 10, 11, 12.
        for (String ruleEntry : txt.split("[,;]")) {
            if (ruleEntry.contains("-")) {
                final String[] ranges = ruleEntry.split("[-]");
                final int min = parseSerial(ranges[0]);
                final int max = parseSerial(ranges[1]);
                if (min > 0 && max > 0 && max > min) {
                    for (int i = min; i <= max; i++) {
                        completeList.add(i);
                    }
                }
            } else if (ruleEntry.length() > 0) {
                final int entry = parseSerial(ruleEntry);
                if (entry > 0) {
                    completeList.add(entry);
                }
            }
        }
        return completeList;
    }

    public static String createSerialString(int serialInt){
        String result = new Integer(serialInt).toString();
        // Pads to at least five digits before prefixing S: 42 becomes S00042, while 123456 stays
        // six digits as S123456.
        while(result.length() < 5){
            result = "0" + result;
        }
        result = "S" + result;
        return result;
    }

    public static VersionNumber parseVersion(String versionString){
        // Missing parts default to 0 and parts beyond the third are ignored, so 2.1 gives 2, 1, 0.
        // The casts keep only the low bits, so a major of 300 becomes 44. An empty string still
        // splits into one empty part and throws NumberFormatException.
        final String[] parts = versionString.split("\\.");
        if(parts.length > 2){
            return new VersionNumber(
                    (byte)Integer.parseInt(parts[0]),
                    (byte)Integer.parseInt(parts[1]),
                    (short)Integer.parseInt(parts[2]));
        } else if(parts.length > 1){
            return new VersionNumber(
                    (byte)Integer.parseInt(parts[0]),
                    (byte)Integer.parseInt(parts[1]),
                    (short)0);
        } else if(parts.length > 0){
            return new VersionNumber(
                    (byte)Integer.parseInt(parts[0]),
                    (byte)0,
                    (short)0);
        } else {
            return new VersionNumber();
        }
    }

    /**
     * Konvertiert einen String im Format dd.mm.yyyy in ein Datum
     * @param dateString
     * @return
     */
    public static Date parseDate(String dateString){
        final String[] parts = dateString.split("\\.");
        // Calendar months are zero based, hence the minus one, and clear zeroes the milliseconds.
        // The default calendar is lenient, so 32.01.2020 rolls over to 1 February. Any other part
        // count gives null.
        if(parts.length == 3){
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1])-1, Integer.parseInt(parts[0]),0,0,0);
            return cal.getTime();
        } else {
            return null;
        }
    }

    public static Date convertDate(int date){
        if(date != 0) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            // The year sits in the upper 16 bits, the month in bits 8 to 15 and the day in the low
            // byte, so 0x07E40C1F is 2020-12-31. Zero maps to the epoch, Date(0), instead.
            cal.set((date >> 16) & 0xFFFF, ((date >> 8) & 0xFF) - 1, date & 0xFF, 0, 0, 0);
            return cal.getTime();
        } else {
            return new Date(0);
        }
    }

    public static Date convertTime(Date date, int time){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Hour in bits 16 to 23, minute in bits 8 to 15 and second in the low byte, so 0x0E1E05
        // sets 14:30:05; the date and its milliseconds are kept.
        cal.set(Calendar.HOUR_OF_DAY, (time >> 16) & 0xFF);
        cal.set(Calendar.MINUTE, (time >> 8) & 0xFF);
        cal.set(Calendar.SECOND, time & 0xFF);
        return cal.getTime();
    }

    public static int convertDate(Date date){
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(date);
        // Inverse of convertDate(int) in the default time zone; the clear has no lasting effect
        // because setTime replaces every field.
        return (cal.get(Calendar.YEAR) << 16) +
                ((cal.get(Calendar.MONTH)+1) << 8) +
                cal.get(Calendar.DAY_OF_MONTH);
    }

    public static int convertTime(Date date){
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(date);
        // Inverse of convertTime(Date, int); milliseconds are dropped.
        return (cal.get(Calendar.HOUR_OF_DAY) << 16)
                + (cal.get(Calendar.MINUTE) << 8)
                + cal.get(Calendar.SECOND);
    }

    public static String ucwords(final String text) {
        String result = "";
        Boolean start = true;
        // Splits on single spaces; an empty token from doubled or leading spaces, or empty text,
        // makes substring throw StringIndexOutOfBoundsException. Only first letters are raised,
        // and the rest keep their case.
        for (String s : text.split(" ")) {
            if (start) {
                start = false;
            } else {
                result += " ";
            }
            result += s.substring(0, 1).toUpperCase() + s.substring(1);
        }
        return result;
    }

    public static String convertEnum2DisplayName(String text) {
        // Everything from the first double underscore on is dropped, so DEVICE_TYPE__OLD becomes
        // Device Type.
        int pos = text.indexOf("__");
        if (pos >= 0) {
            text = text.substring(0, pos);
        }
        return ucwords(text.toLowerCase().replace("_", " ").trim());
    }

    public static List<String> patternMatch(final String pattern, final String txt, final int flags) {
        List<String> result = new ArrayList<>();
        final Pattern session = Pattern.compile(pattern, flags);
        final Matcher matcher = session.matcher(txt);
        // Only the first match is used: index 0 holds the whole match, unmatched groups appear as
        // null, and no match gives an empty list.
        if (matcher.find()) {
            for (int i = 0; i < matcher.groupCount() + 1; i++) {
                result.add(matcher.group(i));
            }
        }
        return result;
    }
}
