package com.zaldator.erp.venrnp.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.erp.venrnp.ejb.VenrnpDataGuardUtil;
import com.zaldator.erp.venrnp.ejb.dto.RnpDataGuardDto;
import com.zaldator.erp.venrnp.share.util.VenrnPortalUtil;

import java.util.Collections;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Limits searches for vendor-portal users to records tied to the vendors they can access.
 */
@Stateless(name = "ce01_venrnp/VenrnpVenSearchSlave")
@Local(SearchSlave.class)
public class VenrnpVenSearchSlave extends SearchSlaveAdapter {
    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {

    }

    @Override
    public void beforeDatalookup(StParameter param) {

        // Internal users and searches that skip access checks are left unfiltered.
        if(!VenrnPortalUtil.isVendorPortalUser()){
            return;
        }

        if(!param.isCheckAccess()){
            return;
        }

        String stSearchName = param.getStSearch();
        StSearchInfo stSearchInfo = (StSearchInfo)CawCache.getObject(StSearchInfo.CACHE_KEY, stSearchName);
        String accessField = stSearchInfo.getAccessField();

        // Vendor ids joined by commas, e.g. {3, 8} gives "3,8". Unlike the project slave, this
        // string goes into the conditions directly with no subquery.
        Set<Long> venIds = VenrnPortalUtil.getAccessibleVendors();
        String venIdStr = "";
        for(Long v : venIds){
            if(!StringLib.isEmpty(venIdStr))
                venIdStr += ",";
            venIdStr += ConvertLib.toString(v);
        }

        // case 1: access table is same as controlModule
        if(stSearchInfo.getAccessModule().equals("ven")){	//search on master table

            if(StringLib.isEmpty(accessField))
                accessField = "id";

            FormatCond cond = new FormatCond();
            cond.setLeftField(accessField);
            cond.setOperator("in");

            // The bare list is the right side, so the condition reads "field in 3,8" as formatted
            // by FormatCond.
            cond.setRightField(venIdStr);
            param.getAppendConds().add(cond);
        }
        else{
            // case 2: access table is controlled indirectly
            // 2.1 - lookup field is in main table and looks up the control table; check 'lookupField' in [ids]
            // 2.2 - lookup field is in main table and looks up another table;
            //		 check 'lookupField' in [source ids whose access field is in [ids]]
            // 2.4 - lookup field is in footer table;
            //		 exclude main records whose footer rows look up records outside [ids]
            // A search that got the slave without a config (its source search was missing at the
            // start) has none, and no condition is added for it.
            Set<RnpDataGuardDto> configSet = VenrnpDataGuardUtil.RnpDataGuardConfigs.getOrDefault(stSearchName, Collections.emptySet());

            // Configs come from RnpDataGuardDataConfigs, built at startup under this search name.
            // Each one appends its own condition, so all must hold together.
            for(RnpDataGuardDto config : configSet){

                if(config == null)
                    continue;

                String containerTable = config.getContainedTable();
                String hpkField = config.getHpkField();
                String lookupField = config.getLookupField();
                String srcTable = config.getSrcTable();
                String srcAccessField = config.getSrcAccessField();

                //Default the access field is id
                if(StringLib.isEmpty(srcAccessField))
                    srcAccessField = "id";

                //Case 2.1
                if(config.isMain()){

                    // The lookup points straight at the vendor table, so the field can be checked
                    // against the ids.
                    if("ven".equals(config.getSrcTable())){
                        FormatCond cond = new FormatCond();
                        cond.setLeftField(lookupField);
                        cond.setOperator("in");

                        cond.setRightField(venIdStr);
                        param.getAppendConds().add(cond);
                    }
                    else{
                        //Case 2.2
                        FormatCond cond = new FormatCond();

                        cond.setLeftField(lookupField);
                        cond.setOperator("in");

                        // Allows only source records whose vendor field is in the accessible list.
                        String rightSql = "(select venSrcTable.id from " + srcTable + " as venSrcTable where venSrcTable." + srcAccessField + " in (" + venIdStr + ")) union select 0"; // a header that names none (0) is kept, as a line that names none is

                        cond.setRightField(rightSql);
                        param.getAppendConds().add(cond);
                    }
                }
                //Case 2.4
                else if(config.isFooter()){
                    // The main record is excluded if any footer row names another vendor. Zero
                    // means no vendor, so those rows are ignored.
                    if("ven".equals(config.getSrcTable())){
                        FormatCond cond = new FormatCond();
                        cond.setLeftField("id");
                        cond.setOperator("not in");

                        // find container data not in access ven but not zero
                        String rightSql = "(select venContainerTable." + hpkField +
                                " from " + containerTable +
                                " as venContainerTable where venContainerTable." + lookupField + " not in (" + venIdStr + ") " +
                                "and venContainerTable." + lookupField + " != 0" +
                                " )";

                        cond.setRightField(rightSql);
                        param.getAppendConds().add(cond);
                    }
                    else{
                        // A footer row excludes its main record when its source row belongs to a
                        // vendor that is set and not accessible.
                        FormatCond cond = new FormatCond();
                        cond.setLeftField("id");
                        cond.setOperator("not in");

                        // find container data whose source data is not in access ven but not zero
                        String rightSql = "(select venContainerTable." + hpkField +
                                " from " + containerTable +
                                " as venContainerTable where venContainerTable." + lookupField +
                                " in (select venSrcTable.id from " + srcTable + " as venSrcTable where venSrcTable." + srcAccessField +
                                " not in (" + venIdStr + ") and venSrcTable." + srcAccessField + " != 0" + "))";

                        cond.setRightField(rightSql);
                        param.getAppendConds().add(cond);
                    }
                }
            }
        }
    }
}
