package com.zaldator.erp.vat.ejb.cluster;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

public class VatCacheLib {

  /**
   * A null key or one that converts to zero is ignored, so there is no reload.
   */
  public static void reInitVatConfigBeFormula(Object key) {
    long beId = 0L;
    if (key != null) {
      beId = ConvertLib.toLong(key);
    }

    if (beId == 0L) {
      return;
    }

    StringBuilder sb;
    sb = new StringBuilder();
    sb.append("select * from vatformula where id != 0");
    // The id is a long, so only digits reach the query text.
    sb.append(" and beId = " + beId);
    SqlTable vatformula = CawDs.getSqlResult(sb.toString());

    updateVatConfigBeFormula(beId, vatformula);

  }

  /**
   * Rows from the table override the enabled flag, formula and priority of copies of the default
   * formulas for the business entity; keys without a default formula are skipped.
   */
  public static void updateVatConfigBeFormula(long beId, SqlTable vatformula) {
    // The business entity's map is rebuilt from copies of every default formula, so a key with
    // no table row falls back to its default.
    Map<String, VatFormula> beFormula = new HashMap<>();
    Ehcache cache = CawCache.getCache("vat_vatConfigDefFormula");
    List<String> keys = cache.getKeys();
    for (String key : keys) {
      VatFormula formula = (VatFormula) CawCache.getObject("vat_vatConfigDefFormula", key);
      if (formula != null) {
        beFormula.put(key, formula.copy());
      }
    }
    if (vatformula != null && vatformula.size() > 0) {
      for (int i = 1; i <= vatformula.size(); i++) {
        String fType = vatformula.getString(i, "footerType");
        String sField = vatformula.getString(i, "fieldChanged");
        String eField = vatformula.getString(i, "fieldRecal");
        boolean enabled = vatformula.getBoolean(i, "enabled");
        String strFormula = vatformula.getString(i, "formula");
        int priority = vatformula.getInteger(i, "vatPriority");

        // Field values are joined with "~^~" to match the keys in the cached map.
        String formulaKey = fType + "~^~" + sField + "~^~" + eField;

        if (beFormula.containsKey(formulaKey)) {
          // The cached formula is copied and replaced rather than changed in place.
          VatFormula vatFormula = beFormula.get(formulaKey).copy();
          vatFormula.setEnabled(enabled);
          vatFormula.setStrFormula(strFormula);
          vatFormula.setPriority(priority);

          beFormula.put(formulaKey, vatFormula);
        }
      }
    }

    // The map is put in the cache, so the cache always holds the latest copy.
    CawCache.putObject("vat_vatConfigBeFormula", beId, beFormula);
  }
}
