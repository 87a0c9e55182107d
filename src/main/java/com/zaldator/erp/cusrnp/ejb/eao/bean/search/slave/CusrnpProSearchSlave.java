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

@Stateless(name="ce01_cusrnp/CusrnpProSearchSlave")
@Local(SearchSlave.class)
public class CusrnpProSearchSlave extends SearchSlaveAdapter {

    /**
     * Subclasses can change these fields to guard another module or table with the same logic.
     */
    protected String controlModule = "pro";
    protected String controlTable = "pro";
    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
    }

    @Override
    public void beforeDatalookup(StParameter param) {
        // Same steps as the customer slave, but the allowed set is the products linked to the
        // user's customers.
        if(!CusrnPortalUtil.isCustomerPortalUser()){
            return;
        }
        if(!param.isCheckAccess()){
            return;
        }
        String stSearchName = param.getStSearch();
        StSearchInfo stSearchInfo = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, stSearchName);
        String accessField = stSearchInfo.getAccessField();

        Set<Long> cusIds = CusrnPortalUtil.getAccessibleCustomers();
        String cusIdStr = "";
        for(Long v : cusIds){
            if(!StringLib.isEmpty(cusIdStr)) cusIdStr += ",";
            cusIdStr += ConvertLib.toString(v);
        }
        // The subquery lists products mapped to any accessible customer in cusrnpaccesspro. An
        // empty customer set yields "in ()".
        String accessProSql = "select proId from cusrnpaccesspro where cusId in (" + cusIdStr + ")";

        if(!stSearchInfo.getAccessModule().equals(controlModule)){
            // Reads the product config map filled at startup. A search in another module that
            // got this slave without a config (its source search was missing at the start) has
            // none there, and no condition is added for it.
            Set<RnpDataGuardDto> configSet = CusrnpDataGuardUtil.ProDataGuardConfigs.getOrDefault(stSearchName, Collections.emptySet());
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
                if (StringLib.isEmpty(srcAccessField)) {
                    srcAccessField = "id";
                }

                if(config.isMain()){

                    // When the lookup points straight at the product table, its value is matched
                    // against the allowed product ids. Otherwise it must match a source row whose
                    // access field is an allowed product.
                    if(controlTable.equals(config.getSrcTable())) {
                        //Main table acc
                        FormatCond cond = new FormatCond();
                        //select * from `cusprj` where `cusPrj`.`money1` in ('1','3');
                        cond.setLeftField(lookupField);
                        cond.setOperator("in");
                        cond.setRightField(accessProSql + " union select 0"); // a header that names none (0) is kept, as a line that names none is
                        param.getAppendConds().add(cond);
                    }
                    else {
                        FormatCond cond = new FormatCond();
                        //select * from `cusprj` where `cusPrj`.`money1` in (select cusSrcTable.id from cusprj as cusSrcTable where cusSrcTable.cusId in (1,2));
                        cond.setLeftField(lookupField);
                        cond.setOperator("in");
                        String rightSql = "(select cusrnpSrcTable.id from " + srcTable + " as cusrnpSrcTable where cusrnpSrcTable." + srcAccessField + " in (" + accessProSql + ")) union select 0"; // a header that names none (0) is kept, as a line that names none is
                        cond.setRightField(rightSql);

                        param.getAppendConds().add(cond);
                    }
                }
                else if(config.isFooter()){//footer

                    if(controlTable.equals(config.getSrcTable())) {
                        //footer data
                        FormatCond cond = new FormatCond();
                        //select * from prj where id not in (select prjPro.prjId from prjPro As prjPro where prjPro.proId not in (1,3) and prjpro.proId != 0 );
                        cond.setLeftField("id");
                        cond.setOperator("not in");
                        String rightSql = "(select cusrnpContainerTable." + hpkField + " from " + containerTable + " as cusrnpContainerTable where cusrnpContainerTable." + lookupField + " not in (" + accessProSql + ") and cusrnpContainerTable." + lookupField + " != 0 )";
                        cond.setRightField(rightSql);

                        param.getAppendConds().add(cond);
                    }
                    else{
                        //SELECT * FROM prj WHERE id NOT IN (SELECT pri.prjid FROM prjpro AS pri WHERE pri.proid in (select proid from proacc where accid not in (1,3) and proacc.accid != 0));
                        FormatCond cond = new FormatCond();
                        cond.setLeftField("id");
                        cond.setOperator("not in");
                        String rightSql = "(select cusrnpContainerTable."+ hpkField +" from "+containerTable+" as cusrnpContainerTable where cusrnpContainerTable."+ lookupField +" in (select cusrnpSrcTable.id from "+ srcTable +" as cusrnpSrcTable where cusrnpSrcTable."+ srcAccessField +" not in ("+ accessProSql +") and cusrnpSrcTable."+ srcAccessField +" != 0"+ "))";
                        cond.setRightField(rightSql);

                        param.getAppendConds().add(cond);
                    }
                }
            }
        }
        else{
            // Product-module searches filter their access field, or id if none is set, against the
            // allowed products.
            if(StringLib.isEmpty(accessField)){
                accessField = "id";
            }
            FormatCond cond = new FormatCond();
            cond.setLeftField(accessField);
            cond.setOperator("in");
            cond.setRightField(accessProSql);

            param.getAppendConds().add(cond);
        }
    }
}
