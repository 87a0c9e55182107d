/*
 * Before a search runs for a customer-portal user with access checking on, appends conditions that
 * limit rows to the customers the user may access. Searches owned by the cus module are filtered
 * on their own access field against the id list. Searches in other modules use the configs built
 * at startup: a main-table lookup must point to an accessible customer, directly or through its
 * source table, while a contained-table lookup removes any header that has a line pointing to a
 * non-zero customer outside the list. The conditions are SQL text built from the config's table
 * and field names and the comma-joined id list.
 */
package com.zaldator.erp.cusrnp.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.erp.cusrnp.ejb.CusrnpDataGuardUtil;
import com.zaldator.erp.cusrnp.ejb.dto.RnpDataGuardDto;
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Registered under the name that initSlaveSearch looks up for the cus control module.
 */
@Stateless(name="ce01_cusrnp/CusrnpCusSearchSlave")
@Local(SearchSlave.class)
public class CusrnpCusSearchSlave extends SearchSlaveAdapter {

	/**
	 * No post-processing; all filtering is done through conditions appended before the lookup.
	 */
	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		// Only customer-portal users are restricted, and only when the query asks for access
		// checking.
		if(!CusrnPortalUtil.isCustomerPortalUser()){
            return;
        }
        if(!param.isCheckAccess()){
            return;
        }
        String stSearchName = param.getStSearch();
        // The search must be in the cache; its access module decides between the two branches
        // below.
        StSearchInfo stSearchInfo = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, stSearchName);
        String accessField = stSearchInfo.getAccessField();

        Set<Long> cusIds = CusrnPortalUtil.getAccessibleCustomers();
        // Joins the accessible ids with commas for use inside in (...); ids 1 and 3 give 1,3.
        String cusIdStr = "";
        for(Long v : cusIds){
            if(!StringLib.isEmpty(cusIdStr)) cusIdStr += ",";
            cusIdStr += ConvertLib.toString(v);
        }

        // Searches in other modules are filtered through the guard configs built at startup. A
        // search that got the slave without a config (its source search was missing at the start)
        // has none, and no condition is added for it.
        if(!stSearchInfo.getAccessModule().equals("cus")){                                                                  //other module
            // Each config appends its own condition, so a search with several guarded columns gets
            // several conditions.
            Set<RnpDataGuardDto> configSet = CusrnpDataGuardUtil.RnpDataGuardConfigs.getOrDefault(stSearchName, Collections.emptySet());
            for (Iterator<RnpDataGuardDto> it = configSet.iterator(); it.hasNext(); ) {
                RnpDataGuardDto config = it.next();
                if (config == null) {
                    continue;
                }

                String containerTable = config.getContainedTable();
                String hpkField = config.getHpkField();
                String lookupField = config.getLookupField();
                String srcTable = config.getSrcTable();
                String srcAccessField = config.getSrcAccessField();
                // An empty source access field falls back to id.
                if (StringLib.isEmpty(srcAccessField)) {
                    srcAccessField = "id";
                }

                 // Main is tested before footer; a config that is neither adds no condition.
                 if(config.isMain()){                                                                                          //main table
                     // When the lookup points straight at cus, the column itself must hold an
                     // accessible customer id.
                     if("cus".equals(config.getSrcTable())) {
                         FormatCond cond = new FormatCond();
                         //select * from `cusprj` where `cusPrj`.`money1` in ('1','3');
                         cond.setLeftField(lookupField);
                         cond.setOperator("in");
                         cond.setRightField(cusIdStr);

                         param.getAppendConds().add(cond);
                     }
                    else {
                         FormatCond cond = new FormatCond();
                         cond.setLeftField(lookupField);
                         cond.setOperator("in");
                         // Otherwise the column must reference a source row whose access field is
                         // an accessible customer, that is rows of srcTable with srcAccessField in
                         // (1,3) for the list 1,3.
                         String rightSql = "(select cusSrcTable.id from " + srcTable + " as cusSrcTable where cusSrcTable." + srcAccessField + " in (" + cusIdStr + ")) union select 0"; // a header that names none (0) is kept, as a line that names none is
                         cond.setRightField(rightSql);

                         param.getAppendConds().add(cond);
                     }
                 }
                 else if(config.isFooter()){                                                                                   //contained table
                     if("cus".equals(config.getSrcTable())) {
                         FormatCond cond = new FormatCond();
                         //select * from prj where id not in (select prjPro.prjId from prjPro As prjPro where prjPro.proId not in (1,3) and prjpro.proId != 0 );
                         cond.setLeftField("id");
                         cond.setOperator("not in");
                         String rightSql = "(select cusContainerTable." + hpkField + " from " + containerTable + " as cusContainerTable where cusContainerTable." + lookupField + " not in (" + cusIdStr + ") and cusContainerTable." + lookupField + " != 0 )";
                         cond.setRightField(rightSql);

                         param.getAppendConds().add(cond);
                     }
                     else{
                         //SELECT * FROM prj WHERE id NOT IN (SELECT pri.prjid FROM prjpro AS pri WHERE pri.proid in (select proid from proacc where accid not in (1,3) and proacc.accid != 0));

                         FormatCond cond = new FormatCond();
                         cond.setLeftField("id");
                         cond.setOperator("not in");
                         // Same exclusion one step removed: a line counts against its header when
                         // its lookup points to a source row whose access field is a non-zero
                         // customer outside the list.
                         String rightSql = "(select cusContainerTable."+ hpkField +" from "+containerTable+" as cusContainerTable where cusContainerTable."+ lookupField +" in (select cusSrcTable.id from "+ srcTable +" as cusSrcTable where cusSrcTable."+ srcAccessField +" not in ("+ cusIdStr+") and cusSrcTable."+ srcAccessField +" != 0"+ "))";
                         cond.setRightField(rightSql);

                         param.getAppendConds().add(cond);
                     }
                 }
            }
        }
        else{

            // Searches in the cus module filter on their own access field, or on id when none is
            // set.
            if(StringLib.isEmpty(accessField)){
                accessField = "id";
            }

            FormatCond cond = new FormatCond();
            cond.setLeftField(accessField);
            cond.setOperator("in");
            cond.setRightField(cusIdStr);

            param.getAppendConds().add(cond);
        }
	}
}
