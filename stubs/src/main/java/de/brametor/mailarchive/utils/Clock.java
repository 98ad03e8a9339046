package de.brametor.mailarchive.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the archive core: the time source, here the system time.
 */
public class Clock {
	private static final Clock PROVIDER = new Clock();

	public static Clock getProvider() {
		return PROVIDER;
	}

	public Date newDate() {
		return new Date();
	}

	public Calendar getCalendarInstance() {
		return Calendar.getInstance();
	}
}
