/*
 * One abstract method taking an action type, a long beId and a date, and returning a string.
 */
package com.zaldator.erp.core.share.interfaces;

import java.util.Date;

public interface DataSeparationLocal {

    String doDataSepAction(String actionType, long beId, Date date);

}
