package com.pelmerio.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class TimeZoneUtil {

    public static Date convertDateIntoJVMTimeZone(Date date, TimeZone userTZ) {
        return timeZoneConversion(date, userTZ, TimeZone.getDefault());
    }

    public static Date convertDateFromJVMTimeZone(Date date, TimeZone userTZ) {
        return timeZoneConversion(date, TimeZone.getDefault(), userTZ);
    }


    public static Date timeZoneConversion(Date date, TimeZone source, TimeZone target) {
        // Equal zones return the same Date object unchanged.
        if(!source.equals(target)) {
            GregorianCalendar calSource = new GregorianCalendar(source);
            GregorianCalendar calTarget = new GregorianCalendar(target);

            calSource.setTime(date);

            /*
             * The offsets and DST may differ. We get the delta in time by taking
             * the opposite of the zone and DST offsets in the source time zone and
             * adding the zone and DST offsets of the target time zone.
             * With this, we bring our original date into a date that represents the "same"
             * day/time in the target time zone.
             */

            int zoneOffsetSource = - calSource.get(Calendar.ZONE_OFFSET);
            int dstOffsetSource = - calSource.get(Calendar.DST_OFFSET);
            // Target offsets are read at the original instant, not at the shifted one.
            calTarget.setTimeInMillis(calSource.getTimeInMillis());
            int zoneOffsetTarget = calTarget.get(Calendar.ZONE_OFFSET);
            int dstOffsetTarget = calTarget.get(Calendar.DST_OFFSET);

            // Source UTC+1 and target UTC, both without DST, give -3600000 + 0 ms, so the instant
            // moves one hour earlier.
            long totalOffset = 0;	// Use a long to avoid any overflow...
            totalOffset += zoneOffsetSource;
            totalOffset += dstOffsetSource;
            totalOffset += zoneOffsetTarget;
            totalOffset += dstOffsetTarget;

            // Now we have the number of ms offset between the 2 time stamps
            date = new Date(date.getTime() + totalOffset);
        }
        
        return date;
    }
}
