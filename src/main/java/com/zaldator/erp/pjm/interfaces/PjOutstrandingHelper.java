/*
 * Implements LoadDataHelper with both methods returning null, so a caller asking this helper for
 * an outstanding-items search condition or lookup data gets null back rather than a condition or
 * table.
 */
package com.zaldator.erp.pjm.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;

public class PjOutstrandingHelper implements LoadDataHelper {

   public FormatCond getOutStandingFormatCond(String module, String sourceModule, String keyLookupType, Long beId, Long tranId) {
      return null;
   }

   public SqlTable getLookupData(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
      return null;
   }
}
