package com.bridalin.aecg.sampler.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
    public  static  String dateYMDString(Date date){
        // Uses the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return  format.format(date);
    }
    // a negative age is a count of days
    public static Date getDOB(Date date,int age){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // A positive age moves back that many years. A negative age moves back that many days, so
        // -30 gives 30 days earlier.
        cal.add(age<0? Calendar.DAY_OF_MONTH:Calendar.YEAR,age<0?age:-age);
        return cal.getTime();
    }
    // returns years, or minus the number of days when under two years
    public static int getAge(Date birthDay,Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthDay);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        cal1.set(Calendar.HOUR_OF_DAY,0);
        cal1.set(Calendar.MINUTE,0);
        cal1.set(Calendar.SECOND,0);
        cal1.set(Calendar.MILLISECOND,0);
        // Both dates are set to midnight, so the result counts whole days (rounded, as a day
        // across a clock change is 23 or 25 hours). A birthday in the future returns 0.
        int days=(int) Math.round((cal1.getTime().getTime() - cal.getTime().getTime()) / (24 * 3600 * 1000.0));
        if(days<0)return 0;
        // Up to 730 days old, the age is reported as minus the day count, e.g. -365.
        if(days<=730) return -days;
        int year = cal1.get(Calendar.YEAR)- cal.get(Calendar.YEAR);
        int month=cal1.get(Calendar.MONTH)-cal.get(Calendar.MONTH);
        int day=cal1.get(Calendar.DAY_OF_MONTH)-cal.get(Calendar.DAY_OF_MONTH);
        // Whole years, less one when the anniversary has not yet come in the current year.
        if(month>0) return year;
        else if(month<0) return year-1;
        else{
            if(day>=0) return year;
            else return year-1;
        }
    }
}
