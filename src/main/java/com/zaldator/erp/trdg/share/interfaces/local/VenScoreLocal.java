/*
 * Declares one abstract method, getVenScore, which returns a SqlTable for the given ids, date and
 * table.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.Date;

public interface VenScoreLocal {

    SqlTable getVenScore(final String venId, final String proId, final long beId, final Date tDate, final SqlTable chkListTb, final String tranType);

}
