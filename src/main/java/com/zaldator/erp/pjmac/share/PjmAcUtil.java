/*
 * Static helpers for project accounting. One builds duplicate-code messages. Others fill and read
 * a cache that maps project fields to analysis-code fields; createRelationShipBetweenAiCodeAndPjm
 * must fill it before getAiCodeFieldForPjm can find anything. The last builds keys for work-done
 * journal sources.
 */
package com.zaldator.erp.pjmac.share;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.exception.CheckMsgException;

import java.util.Date;

public class PjmAcUtil {

  /**
   * Returns the localized duplicate-code message with the module name filled in when FinanceUtil
   * reports a clashing module, or an empty string when no clash is found.
   */
  public static String checkAccountDuplicateCode(String check, long beId, long faId, String mod) {
    String modName = FinanceUtil.getCheckDupCodeSql(beId, check, mod, faId, "accDFE");
    if (!StringLib.isEmpty(modName)) {
      String mess = CawGlobal.getMess("ce01_ac.duplicatedAccCode");
      mess = mess.replaceFirst("%moduleName%", CawGlobal.getMess(modName));
      return mess;
    }
    return "";
  }

  /**
   * Keys are those written by createRelationShipBetweenAiCodeAndPjm: "pjId", "voId", "pricepjId"
   * and "costpjId".
   */
  public static String getAiCodeFieldForPjm(String key) {
    return (String) CawCache.getObject(PjmAcStaticVar.AnalyAndPjmRelationship, key);
  }

  public static void createRelationShipBetweenAiCodeAndPjm(SqlTable aICodeSetting)
      throws CheckMsgException {

    // The cache is created only on the first call, so later calls reuse it and overwrite its
    // entries.
    if (!CawCache.isCacheExist(PjmAcStaticVar.AnalyAndPjmRelationship)) {
      CawCache.addSelfPopulatingCache(PjmAcStaticVar.AnalyAndPjmRelationship, 1000L, 0L,
          false, new CawCacheEntryFactory());
    }

    // Both columns are required. Without them the method logs and throws a CheckMsgException. A
    // table that has the columns but no rows changes nothing.
    if (SqlTableUtil.ifAllFieldExisted(aICodeSetting, new String[] {"source", "aiCode"})) {
      if (SHOUtil.hasData(aICodeSetting)) {

        // Each row's source picks the cache key, and the value is "AI" prefixed to the row's
        // aiCode. For example, source "vo" with aiCode 3 stores "AI3" under "voId". Rows with
        // other sources are ignored, and a later row with the same source overwrites an earlier
        // one.
        for (int rec : aICodeSetting) {
          if (aICodeSetting.getString(rec, "source").equals("pjmf")) {
            CawCache.putObject(PjmAcStaticVar.AnalyAndPjmRelationship, "pjId",
                "AI" + aICodeSetting.getValueStr(rec,  "aiCode"));
          }
          if (aICodeSetting.getString(rec, "source").equals("vo")) {
            CawCache.putObject(PjmAcStaticVar.AnalyAndPjmRelationship, "voId",
                "AI" + aICodeSetting.getValueStr(rec,  "aiCode"));
          }
          if (aICodeSetting.getString(rec, "source").equals("pjmfPriceLineNo")) {
            CawCache.putObject(PjmAcStaticVar.AnalyAndPjmRelationship, "pricepjId",
                "AI" + aICodeSetting.getValueStr(rec,  "aiCode"));
          }
          if (aICodeSetting.getString(rec, "source").equals("pjmfCostLineNo")) {
            CawCache.putObject(PjmAcStaticVar.AnalyAndPjmRelationship, "costpjId",
                "AI" + aICodeSetting.getValueStr(rec,  "aiCode"));
          }
        }
      }
    } else {
      SHOUtil.error("error parameters to map ai code and project related fields");
      throw CheckMsgException.createSimpleException(null,
          "error parameters to map ai code and project related fields");
    }
  }

  /**
   * Joins the transaction id and formatted date around "-WD-". For example, tranId 42 gives
   * "42-WD-" followed by DateLib's text for tDate.
   */
  public static String getJlSourceMappingKey(long tranId, Date tDate) {
    return tranId + "-WD-" + DateLib.dateToString(tDate);
  }

}
