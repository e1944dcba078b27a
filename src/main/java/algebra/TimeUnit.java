/*
 * Constants for time units from nanoseconds to years, usable as Unit values.
 */
package algebra;

public enum TimeUnit implements Unit {
    Nanoseconds,
    Microseconds,
    Milliseconds,
    Seconds,
    Minutes,
    Hours,
    Days,
    Weeks,
    Months,
    Years
}
