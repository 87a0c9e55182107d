/*
 * Defines hooks for adjusting an email table, report parameters and each email built from a report
 * data set. Every method has a default body, so an implementer overrides only the hooks it needs.
 */
package com.zaldator.erp.root.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.email.MacEmail;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.util.ireport.IreportParam;

import java.util.Map;
import java.util.Set;

public interface MassMailHandler {

  default void handleEmailTable(SqlTable emailTable, SqlTable massmail, SqlTable mainData) {
  }

  default void handleReportDto(SqlTable massmail, SqlTable printsetting, IreportParam reportDto) {
  }

  default void handleEmail(MacEmail email, SqlTable massmail, CawReport report, CawReportDataSet dataSet) {
  }

  /**
   * The default returns null rather than an empty set, so a caller must check for null before
   * iterating.
   */
  @Deprecated
  default Set<MacEmail> sendEmail(SqlTable massmail, CawReport report,
      CawReportDataSet dataSet, Map<Long, String> fileKey, Map<String, String> fileMap) {
    return null;
  }

}
