package com.obriro.workbench.launcher.app.proxy.pac;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The helper functions a PAC script may call. {@link PacResolver} bridges every public method
 * into the script as a global function of the same name.
 */
@ProviderType
public class PacScriptMethods {
    private static final Logger logger = Logger.getLogger(PacScriptMethods.class.getName());
    /**
     * Sunday is index 0 so that getDayOfWeek().getValue() % 7, with Monday 1 through Sunday 7,
     * lines up: Sunday gives 7 % 7 = 0.
     */
    private static final List<String> WEEKDAYS = List.of("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");
    private static final List<String> MONTHS = List.of("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
    /**
     * These weights turn year, month and day into one comparable int, e.g. 2026, 12, 24 gives
     * 20261224.
     */
    private static final Map<ChronoField, Integer> DATE_FIELD_WEIGHTS = Map.of(ChronoField.YEAR, 10000, ChronoField.MONTH_OF_YEAR, 100, ChronoField.DAY_OF_MONTH, 1);
    /**
     * Seconds per hour, minute and second, picked by the argument's position.
     */
    private static final int[] TIME_FIELD_SECONDS = {3600, 60, 1};

    /**
     * @param host the host name
     * @return true when the host name has no domain, that is no dot
     */
    public boolean isPlainHostName(String host) {
        return !host.contains(".");
    }

    /**
     * @param host   the host name
     * @param domain the domain, e.g. ".example.com"
     * @return true when the host name ends with the domain
     */
    public boolean dnsDomainIs(String host, String domain) {
        return host.endsWith(domain);
    }

    /**
     * @param host    the host name
     * @param hostdom the fully qualified host name
     * @return true when the host name is the fully qualified name, or its plain part
     */
    public boolean localHostOrDomainIs(String host, String hostdom) {
        return host.equals(hostdom) || (isPlainHostName(host) && hostdom.startsWith(host + "."));
    }

    /**
     * @param host the host name
     * @return true when the host name resolves to an address
     */
    public boolean isResolvable(String host) {
        return dnsResolve(host) != null;
    }

    /**
     * @param host    the host name or IP address
     * @param pattern the network's IPv4 address
     * @param mask    the network's IPv4 mask, e.g. "255.255.255.0"
     * @return true when the host's IPv4 address lies in the network
     */
    public boolean isInNet(String host, String pattern, String mask) {
        String address = dnsResolve(host);
        // Only IPv4 results are compared. An IPv6 address has no dot and never lies in the net.
        if (address == null || !address.contains(".")) {
            return false;
        }
        long maskValue = toNumber(mask);
        return (toNumber(address) & maskValue) == (toNumber(pattern) & maskValue);
    }

    /**
     * @param host the host name
     * @return the host's IP address, or null when it does not resolve
     */
    public String dnsResolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            logger.log(Level.FINEST, () -> format("Could not resolve '%s'", host));
            return null;
        }
    }

    /**
     * @return the IP address of this machine
     */
    public String myIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.log(Level.FINEST, "Could not resolve the local host", e);
            // Falls back to the loopback address so scripts always get an address string, never
            // null.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * @param host the host name
     * @return the number of dots in the host name
     */
    public int dnsDomainLevels(String host) {
        return (int) host.chars().filter(character -> character == '.').count();
    }

    /**
     * @param str   the text, usually a url or host name
     * @param shexp a shell expression where * matches any text and ? one character
     * @return true when the whole text matches the expression
     */
    public boolean shExpMatch(String str, String shexp) {
        StringBuilder regex = new StringBuilder();
        for (char character : shexp.toCharArray()) {
            if (character == '*') {
                regex.append(".*");
            } else if (character == '?') {
                regex.append('.');
            } else {
                // Every other character is quoted, so the '.' in "*.example.com" matches only a
                // literal dot.
                regex.append(Pattern.quote(String.valueOf(character)));
            }
        }
        return str.matches(regex.toString());
    }

    /**
     * @param wd1 the first day, "SUN" to "SAT"
     * @param wd2 the last day, or "GMT" or absent
     * @param gmt "GMT" for UTC, or absent for local time
     * @return true when today is wd1, or lies from wd1 to wd2, wrapping past Saturday
     */
    public boolean weekdayRange(String wd1, String wd2, String gmt) {
        List<String> arguments = presentArguments(wd1, wd2, gmt);
        ZonedDateTime now = now(arguments);
        // With a single day the first and last argument are the same, so the range is that one
        // day.
        return inRange(now.getDayOfWeek().getValue() % 7, WEEKDAYS.indexOf(arguments.get(0)),
                WEEKDAYS.indexOf(arguments.get(arguments.size() - 1)), true);
    }

    /**
     * Takes one day (1 to 31), month ("JAN" to "DEC") or year (four digits), or a range of each:
     * day1, day2 / month1, month2 / year1, year2 / day1, month1, day2, month2 / month1, year1,
     * month2, year2 / day1, month1, year1, day2, month2, year2; the arguments a shorter form leaves
     * are absent, and a last "GMT" means UTC.
     *
     * @param value1 the first value
     * @param value2 the second value, or absent
     * @param value3 the third value, or absent
     * @param value4 the fourth value, or absent
     * @param value5 the fifth value, or absent
     * @param value6 the sixth value, or absent
     * @param gmt    "GMT" for UTC, or absent for local time
     * @return true when today lies in the range, both ends included
     */
    public boolean dateRange(String value1, String value2, String value3, String value4, String value5, String value6, String gmt) {
        List<String> arguments = presentArguments(value1, value2, value3, value4, value5, value6, gmt);
        ZonedDateTime now = now(arguments);
        // Splits the present values into start and end halves: 1 value gives 1 and the same 1, 2
        // give 1 and 1, 4 give 2 and 2, 6 give 3 and 3.
        int half = (arguments.size() + 1) / 2;
        Map<ChronoField, Integer> start = dateFields(arguments.subList(0, half));
        Map<ChronoField, Integer> end = dateFields(arguments.subList(arguments.size() - half, arguments.size()));
        // The current date is weighed only by the fields the start gives. Example: "JAN", "MAR" on
        // 15 Feb compares 200 with 100 to 300 and is true.
        return inRange(dateKey(start, now::get), dateKey(start, start::get), dateKey(end, end::get), true);
    }

    /**
     * Takes hour / hour1, hour2 / hour1, min1, hour2, min2 / hour1, min1, sec1, hour2, min2, sec2;
     * the arguments a shorter form leaves are absent, and a last "GMT" means UTC.
     *
     * @param value1 the first value
     * @param value2 the second value, or absent
     * @param value3 the third value, or absent
     * @param value4 the fourth value, or absent
     * @param value5 the fifth value, or absent
     * @param value6 the sixth value, or absent
     * @param gmt    "GMT" for UTC, or absent for local time
     * @return true when the time lies in the hour, or from the start up to but not including the end
     */
    public boolean timeRange(String value1, String value2, String value3, String value4, String value5, String value6, String gmt) {
        List<String> arguments = presentArguments(value1, value2, value3, value4, value5, value6, gmt);
        ZonedDateTime now = now(arguments);
        int half = (arguments.size() + 1) / 2;
        int start = secondOfDay(arguments.subList(0, half));
        // A single hour covers that whole hour: "12" gives 43200 up to but not including 46800.
        int end = arguments.size() == 1 ? start + 3600 : secondOfDay(arguments.subList(half, arguments.size()));
        // The end is excluded, so "9", "17" holds until 16:59:59. A start after the end, such as
        // "22", "6", spans midnight.
        return inRange(now.get(ChronoField.SECOND_OF_DAY), start, end, false);
    }

    /**
     * @param message the text the script writes to the log
     */
    public void alert(String message) {
        logger.info(() -> format("PAC script alert: %s", message));
    }

    /**
     * Rhino hands the arguments a shorter call leaves out over as "undefined".
     */
    private List<String> presentArguments(String... arguments) {
        // Must be a mutable list, because now() removes a trailing "GMT" from it.
        return Stream.of(arguments).filter(argument -> argument != null && !"undefined".equals(argument))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Removes a last "GMT" argument.
     *
     * @return the current time in UTC after a "GMT" argument, else in the local time zone
     */
    private ZonedDateTime now(List<String> arguments) {
        boolean gmt = "GMT".equals(arguments.get(arguments.size() - 1));
        if (gmt) {
            // This removal changes the caller's list, so the later size and halves count only real
            // values.
            arguments.remove(arguments.size() - 1);
        }
        return ZonedDateTime.now(gmt ? ZoneOffset.UTC : ZoneId.systemDefault());
    }

    /**
     * A start after the end wraps around, e.g. "FRI" to "MON".
     */
    private boolean inRange(int value, int start, int end, boolean endIncluded) {
        boolean beforeEnd = endIncluded ? value <= end : value < end;
        // Example: FRI (5) to MON (1) has start above end and holds for FRI, SAT, SUN and MON.
        return start <= end ? start <= value && beforeEnd : start <= value || beforeEnd;
    }

    /**
     * A month name is a month, a number above 31 a year, any other number a day.
     */
    private Map<ChronoField, Integer> dateFields(List<String> arguments) {
        Map<ChronoField, Integer> fields = new EnumMap<>(ChronoField.class);
        for (String argument : arguments) {
            int month = MONTHS.indexOf(argument);
            if (month >= 0) {
                fields.put(ChronoField.MONTH_OF_YEAR, month + 1);
            } else {
                int number = toInteger(argument);
                // Example: "2026" is a year, "31" a day, and "DEC" month 12.
                fields.put(number > 31 ? ChronoField.YEAR : ChronoField.DAY_OF_MONTH, number);
            }
        }
        return fields;
    }

    /**
     * Example: day 24, month 12 and year 2026 give 20261224; only the given fields count.
     */
    private int dateKey(Map<ChronoField, Integer> fields, ToIntFunction<ChronoField> value) {
        return fields.keySet().stream().mapToInt(field -> DATE_FIELD_WEIGHTS.get(field) * value.applyAsInt(field)).sum();
    }

    private int secondOfDay(List<String> hourMinuteSecond) {
        int seconds = 0;
        for (int i = 0; i < hourMinuteSecond.size(); i++) {
            // Position 0 is hours, 1 minutes and 2 seconds. Example: "9", "30" gives 34200.
            seconds += TIME_FIELD_SECONDS[i] * toInteger(hourMinuteSecond.get(i));
        }
        return seconds;
    }

    /**
     * Rhino hands a number to a String parameter as text, e.g. "12".
     */
    private int toInteger(String number) {
        // Surrounding spaces are allowed. Text that is not a number throws NumberFormatException.
        return Integer.parseInt(number.trim());
    }

    private long toNumber(String ipv4Address) {
        long number = 0;
        for (String part : ipv4Address.split("\\.")) {
            number = (number << 8) | Long.parseLong(part.trim());
        }
        return number;
    }
}
