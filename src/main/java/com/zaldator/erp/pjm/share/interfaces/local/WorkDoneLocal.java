/*
 * Declares one lookup returning an array of dates for a costannId and a WorkDone value.
 */
package com.zaldator.erp.pjm.share.interfaces.local;

import com.zaldator.erp.pjm.share.PjmStaticVar.WorkDone;

import java.util.Date;

public interface WorkDoneLocal {

	Date[] getWDVouchersDates(long costannId, WorkDone workDone);

}
