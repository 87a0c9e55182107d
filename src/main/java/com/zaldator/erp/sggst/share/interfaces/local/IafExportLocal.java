/*
 * Declares a local contract that turns a report body table and date range into a file.
 */
package com.zaldator.erp.sggst.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.io.File;
import java.util.Date;

public interface IafExportLocal {
    public File export(Long beId, Long accId, SqlTable bodyTable, String reportType, Date startDate, Date endDate);
}
