package be.dradenia.telin.tools.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gives the current time as a number of the form yyyyMMddHHmmss, the format of an org unit's
 * lastscan.
 */
public class TimestampGenerator {

    public static long now() {
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

}
