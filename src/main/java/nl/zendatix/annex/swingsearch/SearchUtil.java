package nl.zendatix.annex.swingsearch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time strings of the search panels.
 */
public class SearchUtil {

    /** What parseTimeString gives for a string it cannot read. */
    public static final long NOT_A_TIME = 98373696L;

    private static final Pattern HMS = Pattern.compile("(?:(?:(\\d+):)?(\\d+):)?(\\d+)\\.(\\d{1,3})");

    /**
     * Reads milliseconds, or hours:minutes:seconds.milliseconds where hours and minutes may be
     * left out.
     */
    public static long parseTimeString(String time) {
        time = time.trim();
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException nfe) {
        }
        Matcher m = HMS.matcher(time);
        if (!m.matches()) {
            return NOT_A_TIME;
        }
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        long minutes = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
        String millis = (m.group(4) + "00").substring(0, 3);
        return ((hours * 60 + minutes) * 60 + Long.parseLong(m.group(3))) * 1000 + Long.parseLong(millis);
    }

    /** For example 3723004 gives 01:02:03.004. */
    public static String HHMMSSmmmFormat(long time) {
        return String.format("%02d:%02d:%02d.%03d", time / 3600000, time / 60000 % 60, time / 1000 % 60, time % 1000);
    }

    /** Leaves out leading zero hours and minutes: 63004 gives 1:03.004, 4000 gives 4.000. */
    public static String formatShortTimeString(long time) {
        if (time >= 3600000) {
            return String.format("%d:%02d:%02d.%03d", time / 3600000, time / 60000 % 60, time / 1000 % 60, time % 1000);
        }
        if (time >= 60000) {
            return String.format("%d:%02d.%03d", time / 60000, time / 1000 % 60, time % 1000);
        }
        return String.format("%d.%03d", time / 1000, time % 1000);
    }
}
