/*
 * Carries a date and time of day as six public shorts that callers and the engine set directly,
 * with no range check; toString prints date first, padding the year to four digits and the other
 * fields to two.
 */
package com.ellaza.mapdal;

/** A date and a time of day, as the engine hands them over. */
public class DateTime {
    public short hours;
    public short minutes;
    public short seconds;
    public short year;
    public short month;
    public short day;

    /**
     * Arguments come time first, then date, which is the reverse of the order toString prints.
     */
    public DateTime(short hours, short minutes, short seconds, short year, short month, short day) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hours, minutes, seconds);
    }
}
