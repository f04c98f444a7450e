package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Locale;

/**
 * The time an order is booked for. Months count from 1, so January is 1. A fresh instance has
 * year 0, which means no date has been picked yet, and is not a pre-order.
 */
public class PreOrderTime implements Parcelable {

    private int _year;
    private int _month;
    private int _day;
    private int _hour;
    private int _minute;
    private boolean _preOrder;

    public PreOrderTime() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private PreOrderTime(Parcel parcel) {
        _year = parcel.readInt();
        _month = parcel.readInt();
        _day = parcel.readInt();
        _hour = parcel.readInt();
        _minute = parcel.readInt();
        _preOrder = parcel.readByte() != 0;
    }

    /**
     * Fills in the current date and time and marks the order as "now", so it is no pre-order.
     */
    public PreOrderTime atNow() {
        Calendar c = Calendar.getInstance();
        _year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March gives 2 and is stored as 3.
        _month = c.get(Calendar.MONTH) + 1;
        _day = c.get(Calendar.DAY_OF_MONTH);
        _hour = c.get(Calendar.HOUR_OF_DAY);
        _minute = c.get(Calendar.MINUTE);
        // The time is filled in, but an order for now is still not a pre-order.
        _preOrder = false;
        return this;
    }

    /**
     * Stores all five values and marks the order as a pre-order.
     */
    public void setPreOrderTime(int hour, int minute, int day, int month, int year) {
        _hour = hour;
        _minute = minute;
        _day = day;
        _month = month;
        _year = year;
        _preOrder = true;
    }

    public boolean isPreOrder() {
        return _preOrder;
    }

    /**
     * The set date and time in the default time zone, seconds at 0. Calendar counts months from
     * 0, so one is taken off here.
     */
    public long getInMilliseconds() {
        Calendar c = Calendar.getInstance();
        // clear drops the current milliseconds that getInstance carried, so the result is a whole
        // minute.
        c.clear();
        // For example, a stored month of 3 goes to Calendar as 2, which is March.
        c.set(_year, _month - 1, _day, _hour, _minute, 0);
        return c.getTimeInMillis();
    }

    public int getYear() {
        return _year;
    }

    public void setYear(int year) {
        this._year = year;
    }

    public int getMonth() {
        return _month;
    }

    public void setMonth(int month) {
        this._month = month;
    }

    public int getDay() {
        return _day;
    }

    public void setDay(int day) {
        this._day = day;
    }

    public void setHour(int hour) {
        this._hour = hour;
    }

    public void setMinute(int minute) {
        this._minute = minute;
    }

    /**
     * The text the server receives as "advanced", for example "2024-03-09 07:05".
     */
    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII; %02d pads, so hour 7 and minute 5 give "07:05".
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", _year, _month, _day, _hour, _minute);
    }

    public static final Creator<PreOrderTime> CREATOR = new Creator<PreOrderTime>() {
        @Override
        public PreOrderTime createFromParcel(Parcel in) {
            return new PreOrderTime(in);
        }

        @Override
        public PreOrderTime[] newArray(int size) {
            return new PreOrderTime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these in this same order.
        dest.writeInt(_year);
        dest.writeInt(_month);
        dest.writeInt(_day);
        dest.writeInt(_hour);
        dest.writeInt(_minute);
        dest.writeByte(_preOrder ? (byte) 1 : (byte) 0);
    }
}
