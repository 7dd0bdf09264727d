/*
 * Captures the current time in the default time zone once; getField reads Calendar fields from
 * that fixed snapshot.
 */
package dpdl.dpdlUtil;

import java.util.Calendar;

public final class CalendarClock {

    private Calendar calendar = null;

    public CalendarClock()
    {
        this.calendar = Calendar.getInstance();
    }

    public final int getField(int field) {
        return this.calendar.get(field);
    }
}
