/*
 * Drops one voucher generation rule from the cache by removing its id from its group's rule-id set
 * and evicting the rule entry.
 */
package com.zaldator.erp.ac.ejb.cluster;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.lib.ConvertLib;

import java.util.Set;

@SuppressWarnings("unused")
public class ClusterVoucherGenerationDeleteListener extends CawClusterListenerAdapter {

  @Override
  public void run(String inKey) {
    // The key reads beId^v^module^v^ce01Module^v^id, so 5^v^ar^v^x^v^12 gives four parts; a key
    // giving any other count is ignored.
    String[] param = inKey.replace("^v^", ",").split(",");
    if (param != null && param.length == 4) {
      String beId = param[0];
      String module = param[1];
      String ce01Module = param[2];
      long voucherId = ConvertLib.toLong(param[3]);

      // Same format reInitVoucherGenerationRule uses for the set key.
      String key = beId + "^v^" + module +"^v^" +ce01Module;
      Set<Long> ruleSet = (Set<Long>) CawCache.getObject("ac_voucherGenerationRuleSet",key);
      if (ruleSet != null) {
        ruleSet.remove(voucherId);
        CawCache.putObject("ac_voucherGenerationRuleSet", key, ruleSet);
      }

      CawCache.getCache("ac_voucherGenerationRule").remove(voucherId);
    }
  }
}
