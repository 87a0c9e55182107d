/*
 * Finds the last day of a given month or of a month offset from it, keeping the time of day.
 */
package com.zaldator.erp.core.share.lib;

import com.zaldator.core.share.lib.DateLib;

import java.util.Calendar;
import java.util.Date;

public class MacDateLib extends DateLib {
	public static Date getLastDayOfMonth(Date mdate){
		return getLastDayOfAddMonth(mdate, 0);
	}

	public static Date getLastDayOfAddMonth(Date mdate, int monthNo){

		Calendar checkDate = Calendar.getInstance();

		checkDate.setTime(mdate);

		// Moving to day 1 first avoids month-end overflow; going monthNo + 1 months ahead and back
		// one day lands on the target month's last day.
		checkDate.set(Calendar.DAY_OF_MONTH, 1);

		checkDate.add( Calendar.MONTH, monthNo + 1);

		checkDate.add(Calendar.DAY_OF_MONTH, -1);

		return checkDate.getTime();
	}
}
