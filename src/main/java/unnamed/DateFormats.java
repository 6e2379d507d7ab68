/*
 * Holds one shared date pattern for naming captured media files by their time, to the millisecond.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats shared by the screens. FILE_TIME_FORMAT names photo and video files: Locale.ENGLISH
 * keeps ASCII digits whatever the device locale, and there are no characters a file name can't
 * hold, such as 20240131_143005_123.
 */
public class DateFormats {
    public static final SimpleDateFormat FILE_TIME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH);
}
