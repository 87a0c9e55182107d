/*
 * Turns a JSON list of transaction codes, optionally with product codes and lots, into an XML
 * table of database ids, and writes audit-trail entries after transactions are closed or reopened.
 * handleTranProInfo and handleTranInfo look up each tranCode in the module's main table within one
 * beId through the MacSearch EJB. They keep only the codes that match and pass the table to
 * MacXMLUtil.buildXmlString. addAuditTrail goes the other way, mapping ids back to codes through
 * StLookupLib, building entries with genAuditTrail and saving them in one batch.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.List;

public class ClosedSettingDataUtil {

    /**
     * Each JSON element is read for tranCode, proCode and lot. An empty string comes back when the
     * input has no elements, the search EJB is unavailable or the module is unknown. A transaction
     * whose code is not found adds no row. A found transaction whose product is unknown keeps a
     * row with only tranId set. For example, two elements where only the first tranCode exists
     * yield one row.
     */
    public static String handleTranProInfo(long beId, String module, String tranInfoStr){
        JSONArray tranInfo = JSON.parseArray(tranInfoStr);
        if(StringLib.isEmpty(tranInfoStr) || tranInfo == null || tranInfo.size() == 0)
            return "";
        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        if(searchEJB == null) return "";
        Module myModule = CawGlobal.getModule(module);
        if(myModule == null) return "";
        String tableName = myModule.getMainTable();

        // The fields declared here are the ones written to XML, and the name array passed to
        // buildXmlString at the end fixes their order.
        SqlTable footer = new SqlTable();
        footer.addField(new SqlTableField("tranId",Long.class));
        footer.addField(new SqlTableField("proId",Long.class));
        footer.addField(new SqlTableField("lot",String.class));

        for(int i = 0;i < tranInfo.size();i++){
            JSONObject obj = tranInfo.getJSONObject(i);
            // Transactions are always limited to the caller's beId, and the code is escaped first,
            // so a tranCode of O'Brien becomes O''Brien inside the quotes.
            String cond = " code = '" + escapeSqlLiteral(obj.getString("tranCode")) + "' and beId = " + beId;
            SqlTable myTable = searchEJB.searchDataByCond(tableName,cond);
            if(myTable != null && myTable.size() > 0){
                // addRow appends a row and footer.size() then points at it, so every setValue
                // below writes into the newest row. getLong(1, "id") takes the first match when a
                // code occurs more than once.
                footer.addRow();
                footer.setValue(footer.size(),"tranId",myTable.getLong(1,"id"));
                cond = " code = '" + escapeSqlLiteral(obj.getString("proCode")) + "'";
                // Products are filtered by beId only when the pro table is kept separate per
                // business entity; otherwise the code is matched across all entities.
                if(MacUtil.isBESeparate("pro")){
                    cond = cond + " and beId = " + beId;
                }
                myTable = searchEJB.searchDataByCond("pro",cond);
                if(myTable != null && myTable.size() > 0){
                    footer.setValue(footer.size(),"proId",myTable.getLong(1,"id"));
                    footer.setValue(footer.size(),"lot",obj.getString("lot"));
                }
            }
        }
        return MacXMLUtil.buildXmlString(footer,new String[]{"tranId","proId","lot"});

    }

    /**
     * Does the same lookup as handleTranProInfo but returns only the tranId column, one row for
     * each tranCode found in the module's main table for beId. Unknown codes are dropped without
     * notice.
     */
    public static String handleTranInfo(long beId, String module, String tranInfoStr){
        JSONArray tranInfo = JSON.parseArray(tranInfoStr);
        if(StringLib.isEmpty(tranInfoStr) || tranInfo == null || tranInfo.size() == 0)
            return "";
        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        if(searchEJB == null) return "";
        Module myModule = CawGlobal.getModule(module);
        if(myModule == null) return "";
        String tableName = myModule.getMainTable();

        SqlTable footer = new SqlTable();
        footer.addField(new SqlTableField("tranId",Long.class));

        for(int i = 0;i < tranInfo.size();i++){
            JSONObject obj = tranInfo.getJSONObject(i);
            String cond = " code = '" + escapeSqlLiteral(obj.getString("tranCode")) + "' and beId = " + beId;
            SqlTable myTable = searchEJB.searchDataByCond(tableName,cond);
            if(myTable != null && myTable.size() > 0){
                footer.addRow();
                footer.setValue(footer.size(),"tranId",myTable.getLong(1,"id"));
            }

        }
        return MacXMLUtil.buildXmlString(footer,new String[]{"tranId"});

    }

    // Doubles backslashes and single quotes so a value cannot break out of a quoted SQL literal
    private static String escapeSqlLiteral(String value){
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Only rows whose noChange column is 0 produce an entry. The entry code is the transaction
     * code looked up from tranId in the given module. The description is the product code followed
     * by the lot when both proId and lot columns exist, e.g. P1 + L7, or just P1 when lot is
     * empty. Rows whose code resolves to empty are skipped. All entries go to AuditTrailLib in one
     * call, even when the list is empty.
     */
    public static void addAuditTrail(long beId, String module, boolean isClosing, SqlTable myTable){
        List<AuditTrailData> datas = ListLib.newList();
        for(int i = 1;i <= myTable.size();i++){
            if(myTable.getInteger(i, "noChange") == 0){
                String code = "";
                String desc = "";
                if(myTable.isFieldExist("tranId")){
                    StLookupDto dto = StLookupLib.getDto(module,myTable.getLong(i,"tranId"));
                    if(dto != null){
                        code = dto.getCode();
                    }
                }
                if(myTable.isFieldExist("proId") && myTable.isFieldExist("lot")){
                    StLookupDto dto = StLookupLib.getDto("pro",myTable.getLong(i,"proId"));
                    if(dto != null){
                        desc = dto.getCode();
                        if(!StringLib.isEmpty(myTable.getValueStr(i,"lot"))){
                            desc += " + " + myTable.getValueStr(i,"lot");
                        }

                    }
                }

                if(!StringLib.isEmpty(code)){
                    datas.add(genAuditTrail(beId,module,code,desc,isClosing));
                }

            }
        }

        AuditTrailLib.addAuditTrail(datas);
    }

    /**
     * Uses the module as its own menu code, picks the close or revert operation key from
     * isClosing, and always sets the operation description to success.
     */
    public static AuditTrailData genAuditTrail(long beId, String module, String code, String desc, boolean isClosing){
        return genAuditTrail(beId,module,module,code,desc,isClosing? "ce01_core.auditTrailClose": "ce01_core.auditTrailRevert","success");

    }

    /**
     * Fills a new AuditTrailData with the given values; the execution time is always the fixed
     * value 10.
     */
    public static AuditTrailData genAuditTrail(long beId, String menuCode, String module, String code, String desc, String operation, String operationDesc){
        AuditTrailData data = new AuditTrailData();
        data.setBeId(beId);
        data.setCode(code);
        data.setDesc(desc);
        data.setExeTime(10L);
        data.setMenuCode(menuCode);
        data.setModuleName(module);
        data.setOperation(operation);
        data.setOperationDesc(operationDesc);
        return data;
    }

}
