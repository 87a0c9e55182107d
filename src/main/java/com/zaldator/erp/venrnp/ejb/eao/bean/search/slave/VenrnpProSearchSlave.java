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
 * Filters searches for vendor-portal users down to projects granted to their accessible vendors
 * through venrnpaccesspro.
 */
@Stateless(name = "ce01_venrnp/VenrnpProSearchSlave")
@Local(SearchSlave.class)
public class VenrnpProSearchSlave extends SearchSlaveAdapter {

    /**
     * These must match the control module and source table recorded in ProDataGuardConfigs.
     */
    protected String controlModule = "pro";
    protected String controlTable = "pro";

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
        StSearchInfo stSearchInfo = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, stSearchName);
        // An empty access field falls back to "id", the primary key of the search table.
        String accessField = stSearchInfo.getAccessField();

        Set<Long> venIds = VenrnPortalUtil.getAccessibleVendors();
        // Vendor ids joined by commas, e.g. {3, 8} gives "3,8". An empty set gives "in ()", so the
        // filter depends on the caller always having at least one vendor.
        String venIdStr = "";
        for(Long v : venIds){
            if(!StringLib.isEmpty(venIdStr))
                venIdStr += ",";
            venIdStr += ConvertLib.toString(v);
        }

        // Subquery listing the allowed project ids. It is used as the right side of every
        // condition below.
        String accessProSql = "select proId from venrnpaccesspro where venId in (" + venIdStr + ")";

        // case 1: access table is same as controlModule
        if(stSearchInfo.getAccessModule().equals(controlModule)){	//search on master table

            if(StringLib.isEmpty(accessField))
                accessField = "id";

            FormatCond cond = new FormatCond();
            cond.setLeftField(accessField);
            cond.setOperator("in");

            cond.setRightField(accessProSql);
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
            Set<RnpDataGuardDto> configSet = VenrnpDataGuardUtil.ProDataGuardConfigs.getOrDefault(stSearchName, Collections.emptySet());

            // Each config appends one more condition, so all the conditions on a search must hold
            // together.
            for(RnpDataGuardDto config : configSet){
                if(config == null)
                    continue;

                String containerTable = config.getContainedTable();
                String hpkField = config.getHpkField();
                String lookupField = config.getLookupField();
                String srcTable = config.getSrcTable();
                String srcAccessField = config.getSrcAccessField();

                // An empty source access field means the source table's own id is compared.
                if(StringLib.isEmpty(srcAccessField))
                    srcAccessField = "id";

                //Case 2.1
                if(config.isMain()){
                    // The lookup points straight at the project table, so the field can be tested
                    // against the allowed ids.
                    if(controlTable.equals(config.getSrcTable())){

                        FormatCond cond = new FormatCond();
                        cond.setLeftField(lookupField);
                        cond.setOperator("in");

                        cond.setRightField(accessProSql + " union select 0"); // a header that names none (0) is kept, as a line that names none is
                        param.getAppendConds().add(cond);
                    }
                    else{
                        //Case 2.2
                        FormatCond cond = new FormatCond();

                        cond.setLeftField(lookupField);
                        cond.setOperator("in");

                        // The source table is reached through its access field, e.g. a record
                        // whose project column is in the allowed list.
                        String rightSql = "(select venrnpSrcTable.id from " + srcTable + " as venrnpSrcTable where venrnpSrcTable." + srcAccessField + " in (" + accessProSql + ")) union select 0"; // a header that names none (0) is kept, as a line that names none is

                        cond.setRightField(rightSql);
                        param.getAppendConds().add(cond);
                    }
                }
                //Case 2.4
                else if(config.isFooter()){
                    // The main record is dropped if any footer row points at a disallowed project.
                    // Zero means no project was chosen, so those rows don't exclude it.
                    if(controlTable.equals(config.getSrcTable())){
                        FormatCond cond = new FormatCond();
                        cond.setLeftField("id");
                        cond.setOperator("not in");

                        // find container data not in access project but not zero
                        String rightSql = "(select venrnpContainerTable." + hpkField +
                                " from " + containerTable +
                                " as venrnpContainerTable where venrnpContainerTable." + lookupField + " not in (" + accessProSql + ") " +
                                "and venrnpContainerTable." + lookupField + " != 0" +
                                " )";

                        cond.setRightField(rightSql);
                        param.getAppendConds().add(cond);
                    }
                    else{
                        // Same as above, but one hop further: a footer row excludes its main
                        // record when its source row's project is set and not allowed.
                        FormatCond cond = new FormatCond();
                        cond.setLeftField("id");
                        cond.setOperator("not in");

                        // find container data whose source data is not in access project but not zero
                        String rightSql = "(select venrnpContainerTable." + hpkField +
                                " from " + containerTable +
                                " as venrnpContainerTable where venrnpContainerTable." + lookupField +
                                " in (select venrnpSrcTable.id from " + srcTable + " as venrnpSrcTable where venrnpSrcTable." + srcAccessField +
                                " not in (" + accessProSql + ") and venrnpSrcTable." + srcAccessField + " != 0" + "))";

                        cond.setRightField(rightSql);
                        param.getAppendConds().add(cond);
                    }
                }
            }
        }
    }
}
