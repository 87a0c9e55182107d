/*
 * Rebuilds a per-customer cache of accessible products in the cusrnpaccesspro table for a given
 * set of users, and reads the id of the schedule row that drives the rebuild.
 * runAccessProCacheSchedule collects distinct user ids from the caller's table and loads those
 * users. For each customer user it replaces the customer's cache rows with the product ids
 * returned by a search filtered by that user's stored condition. Each user's outcome is written to
 * cusrnpproscheusert, and the schedule's iRev is incremented once at the end.
 */
package com.zaldator.erp.cusrnp.ejb.eao.ext;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.cusrnp.share.interfaces.local.CusrnpLocal;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_cusrnp/cusrnpEJB")
@Local(CusrnpLocal.class)
public class CusrnpEJB implements CusrnpLocal {

    @EJB
    CawEntityCurdAction curdEJB;
    @EJB
    SqlTableCurdEAO sqlTableCurd;

    /**
     * Returns the id of the first row of cusrnpproschedule (rows are numbered from 1), or 0 when
     * the query returns null or no rows.
     */
    @Override
    public long getAccessProCacheScheduleId() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select * from cusrnpproschedule");
        SqlTable sqlTable = CawDs.getSqlResult(sBuilder.toString());
        if (sqlTable != null && sqlTable.size() > 0) {
            return sqlTable.getLong(1, "id");
        }
        return 0;
    }

    /**
     * Returns true straight away when there is nothing to process. Otherwise the result is true
     * only if at least one user's status row was updated without an exception.
     */
    @Override
    public boolean runAccessProCacheSchedule(SqlTable srcUser, String srcField) {

        if (srcUser == null || srcUser.size() == 0) {
            return true;
        }
        // Distinct ids in first-seen order: for srcField values 5, 7, 5 the list is [5, 7].
        List<Long> userIds = ListLib.newList();
        for (Integer recObj : srcUser) {
            int row = recObj;
            long id = srcUser.getLong(row, srcField);
            if (!userIds.contains(id)) {
                userIds.add(id);
            }
        }

        StringBuilder sBuilder = null;
        // Builds a comma list for the IN clause, adding the separator only once the builder is
        // non-empty, so [5, 7] gives "5,7". The list holds at least one id because srcUser was not
        // empty.
        StringBuilder userStr = new StringBuilder();
        for (Object id : userIds) {
            if (StringLib.isNotEmpty(userStr.toString())) {
                userStr.append(",");
            }
            userStr.append(ConvertLib.toLong(id));
        }

        sBuilder = new StringBuilder();
        sBuilder.append(" select * from user");
        sBuilder.append(new StringBuilder(" where id in (").append(userStr.toString()).append(")").toString());
        SqlTable user = CawDs.getSqlResult(sBuilder.toString());
        if (user == null || user.size() == 0) {
            return true;
        }
        // Falls back to a JNDI lookup if injection left the saver null.
        initSqlTableCurd();

        boolean isUpdate = false;
        for (Integer recObj : user) {
            int row = recObj;
            // Only rows flagged as customer users have a cache to rebuild; the others are skipped
            // without any status update.
            boolean isCusUser = user.getBoolean(row, "cusrnpCusUser");
            if (!isCusUser) { //internal user
                continue;
            }
            String tableName = "cusrnpaccesspro";
            long userId = user.getLong(row, "id");
            long cusId = user.getLong(row, "cusrnpCustomer");
            String message = "core.success";
            try {
                // rebuild the accessible product cache of this customer
                sBuilder = new StringBuilder();
                // Deleting first makes the save below a full replacement. Users that share the
                // same cusrnpCustomer each rebuild that customer's rows in turn, so the last one
                // processed wins.
                sBuilder.append(new StringBuilder("delete from ").append(tableName).append(" where cusId = ").append(cusId).toString());
                CawDs.runUpdate(sBuilder.toString());

                // An empty condition leaves a default FilterGroupDto, so the search runs with only
                // the access check.
                String proCond = user.getString(row, "cusrnpProCond");
                FilterGroupDto proFilterData = new FilterGroupDto();
                if (StringLib.isNotEmpty(proCond)) {
                    proFilterData = MacJSONUtil.jsonToObject(proCond, FilterGroupDto.class);
                }

                StParameter stParam = new StParameter();
                stParam.setStSearch("pro");
                stParam.setCheckAccess(true);
                stParam.getAppendConds().addAll(StLookupLib.filter2Cond(proFilterData));
                SearchResult searchResult = MacEJBLib.getSearchEJB().searchData(stParam);
                SqlTable pro = searchResult.getResultTable();
                // A null result moves on to the next user, so the status update below is not
                // reached for this one.
                if (pro == null) {
                    continue;
                }
                // Sorting by id ascending means the cache rows are added in ascending proId order.
                List<SortField> sortFields = new ArrayList<>();
                SortField sortField = new SortField();
                sortField.setFieldName("id");
                sortField.setAscending(true);
                sortFields.add(sortField);
                SqlTableLib.sort(sortFields, pro);

                List<String> fields = ListLib.newList();
                fields.add("cusId");
                fields.add("proId");
                SqlTable tempProTable = new SqlTable();
                tempProTable.addField( new SqlTableField( "cusId", Long.class ) );
                tempProTable.addField( new SqlTableField( "proId", Long.class ) );
                // Rows are numbered from 1, and products whose id is not positive are not cached.
                for (int i = 1; i <= pro.size(); i++) {
                    long proId = pro.getLong(i, "id");
                    if (proId > 0) {
                        int rowIndex = tempProTable.addRow();
                        tempProTable.setLong(rowIndex, "cusId", cusId);
                        tempProTable.setLong(rowIndex, "proId", proId);
                    }
                }
                StUpdateParam param = new StUpdateParam();
                param.setTableName(tableName);
                param.setData(tempProTable);
                // Limits the save to the two cache columns.
                param.setFields(fields);
                sqlTableCurd.save(param);
            } catch (Exception e) {
                CawLog.error(e);
                message = "failed";
            }

            // Stamps the user's schedule row with the current time and the outcome text, either
            // "core.success" or "failed".
            try {
                sBuilder = new StringBuilder();
                sBuilder.append(" update cusrnpproscheusert");
                sBuilder.append(new StringBuilder(" set lastCacheTime = NOW(),status = '").append(message).append("'").toString());
                sBuilder.append(new StringBuilder(" where userId = ").append(userId).toString());
                CawDs.runUpdate(sBuilder.toString());

                isUpdate = true;
            } catch (Exception e) {
                CawLog.logException(e);
            }
        }

        // Bumps the schedule revision once per run, even when no user was updated. A failure here
        // is only logged and does not change the return value.
        try {
            sBuilder = new StringBuilder();
            sBuilder.append("update cusrnpproschedule set iRev = iRev + 1");
            CawDs.runUpdate(sBuilder.toString());
        } catch (Exception e) {
            CawLog.logException(e);
        }


        return isUpdate;
    }

    /**
     * Leaves the field null if the lookup throws; the exception is only logged.
     */
    private void initSqlTableCurd() {
        if (this.sqlTableCurd == null) {
            try {
                this.sqlTableCurd = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
            } catch (Exception e) {
                CawLog.logException(e);
            }
        }
    }
}
