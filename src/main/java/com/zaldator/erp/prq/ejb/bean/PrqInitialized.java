/*
 * Seeds the PRCOM quantity type at server start when it is missing. One batched query reads any
 * existing PRCOM row, an empty availsourceconf template and the highest iRev. If PRCOM is absent,
 * a qtytype row is saved and its footerKey set from the new id, a mymess row with English and two
 * Chinese texts is queued, and two availsourceconf rows are prepared, prqPr as inc and po as dec.
 * Message rows and source configuration rows are then saved in separate calls, and each logs SQL
 * errors rather than throwing them.
 */
package com.zaldator.erp.prq.ejb.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrqInitialized implements ErpServerInitialized {

    public void contextInitialized() {
        createAvailType();
    }

    /**
     * The three statements are separated by semicolons and read back as three tables in order; any
     * other count skips all seeding.
     */
    private void createAvailType() {
        SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
        SqlTable myMess = stEAO.getEmptyTable("mymess");
        StringBuilder sb = new StringBuilder();

        sb.append("select * from qtytype where code in ('PRCOM')");
        sb.append(";");
        // 1=2 returns no rows but yields an empty table with the availsourceconf columns, ready to
        // be filled.
        sb.append("select * from availsourceconf where 1=2");
        sb.append(";");
        // The current highest iRev is stored on the new row; without a rev row it stays 0.
        sb.append("select max(iRev) iRev from qtytype where id != 0");
        List<SqlTable> results = CawDs.getSqlResults(sb.toString());

        if (results != null && results.size() == 3) {
            SqlTable qtyType = results.get(0);
            SqlTable availSourceConf = results.get(1);
            int iRev = 0;
            SqlTable rev = results.get(2);
            if (rev != null && rev.size() == 1) {
                iRev = ConvertLib.toInteger(rev.getValue(1, "iRev"));
            }

            // Seeding runs only when no PRCOM row exists, so a later start finds the row and adds
            // nothing.
            if (qtyType != null && qtyType.size() == 0) {
                Map<String, String> qtyMap = new HashMap<String, String>();
                qtyMap.put("PRCOM", "ce01_prq.prcom");

                for (String key : qtyMap.keySet()) {
                    // initial mymess
                    String code = "ce01_trdg.qtyType_" + key;
                    String en = CawGlobal.getMess("en", qtyMap.get(key));
                    String zh_TW = CawGlobal.getMess("zh-TW", qtyMap.get(key));
                    String zh_CN = CawGlobal.getMess("zh-CN", qtyMap.get(key));

                    // Keys desc_en, desc_zh-CN and desc_zh-TW hold the three language texts of the
                    // same message key.
                    String i18nField = "{\"desc_en\": \"" + en + "\", \"desc_zh-CN\": \"" + zh_CN + "\", \"desc_zh-TW\": \"" + zh_TW + "\"}";

                    // initial qtyType & availSourceConf
                    qtyType.clear();
                    int i = qtyType.addRow();
                    qtyType.setValue(i, "code", key);
                    qtyType.setValue(i, "desc", en);
                    qtyType.setValue(i, "iRev", iRev);
                    qtyType.setValue(i, "i18nField", i18nField);
                    qtyType.setValue(i, "sysUse", 1);
                    qtyType.setValue(i, "isStandard", 1);

                    List<String> qtyTypeFields = ListLib.newList();
                    qtyTypeFields.add("code");
                    qtyTypeFields.add("desc");
                    qtyTypeFields.add("iRev");
                    qtyTypeFields.add("i18nField");
                    qtyTypeFields.add("sysUse");
                    qtyTypeFields.add("isStandard");

                    StUpdateParam param = new StUpdateParam();
                    param.setTableName("qtytype");
                    param.setData(qtyType);
                    param.setFields(qtyTypeFields);

                    // id stays 0 when the save throws, which skips the message and source rows for
                    // this code.
                    Long id = 0L;
                    try {
                        id = stEAO.save(param);
                        // footerKey is the id left-padded with spaces to six characters, so id 42
                        // becomes four spaces followed by 42.
                        CawDs.getSqlResult("update qtytype set footerKey = lpad(id, 6, ' ') where id = " + id);
                    } catch (SQLException e) {
                        CawLog.logException(e);
                    }

                    if (id != 0L) {
                        // addRow appends at the end, so myMess.size() is the index of the row just
                        // added; row indexes start at 1, as the getValue(1, ...) read above shows.
                        myMess.addRow();
                        myMess.setValue(myMess.size(), "code", code);
                        myMess.setValue(myMess.size(), "en", en);
                        myMess.setValue(myMess.size(), "zh-TW", zh_TW);
                        myMess.setValue(myMess.size(), "zh-CN", zh_CN);

                        prepareSourceData(id, key, availSourceConf);
                    }
                }
            }

            // Saved once after the loop, and only if at least one qtytype row was stored.
            if (myMess.size() > 0) {
                StUpdateParam param = new StUpdateParam();
                param.setTableName("mymess");
                param.setData(myMess);

                try {
                    stEAO.save(param);
                } catch (SQLException e) {
                    CawLog.logException(e);
                }
            }

            // availsourceconf rows exist only if prepareSourceData ran, and their qtyTypeId and
            // footerKey already carry the saved qtytype id.
            if (availSourceConf != null && availSourceConf.size() > 0) {
                List<String> fields = ListLib.newList();
                fields.add("qtyTypeId");
                fields.add("module");
                fields.add("availEffType");
                fields.add("effDate");
                fields.add("expDate");
                fields.add("condFormula");
                fields.add("dateTableName");
                fields.add("dateFieldName");
                fields.add("footerTableName");
                fields.add("proFieldName");
                fields.add("unitFieldName");
                fields.add("qtyFieldName");
                fields.add("lotFieldName");
                fields.add("dDateFieldName");
                fields.add("pproFieldName");
                fields.add("sourceTypeFieldName");
                fields.add("sourceTranFieldName");
                fields.add("sourceLotFieldName");
                fields.add("footerKey");

                StUpdateParam param = new StUpdateParam();
                param.setTableName("availsourceconf");
                param.setData(availSourceConf);
                param.setFields(fields);

                try {
                    stEAO.save(param);
                } catch (SQLException e) {
                    CawLog.logException(e);
                }
            }
        }
    }

    /**
     * Only PRCOM has source modules: one row each for prqPr and po, in that order.
     */
    private void prepareSourceData(Long qtyTypeId, String qtyTypeCode, SqlTable availSourceConf) {
        if (availSourceConf == null) {
            return;
        }
        if (qtyTypeCode.equals("PRCOM")) {
            String[] moduleList = new String[] { "prqPr", "po" };
            for (String module : moduleList) {
                int rec = availSourceConf.addRow();
                initPreSourceModuleValue(rec, module, qtyTypeId, availSourceConf);
            }
        }
    }

    /**
     * prqPr gets "inc" and po gets "dec"; any other module leaves availEffType empty.
     */
    private void initPreSourceModuleValue(int rowIndex, String module, Long qtyTypeId, SqlTable availSourceConf) {
        String availEffType = "";
        if (MacUtil.isIn(module, new String[] { "prqPr" })) {
            availEffType = "inc";
        }
        else if (MacUtil.isIn(module, new String[] {"po" })) {
            availEffType = "dec";
        }

        availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
        availSourceConf.setValue(rowIndex, "module", module);
        availSourceConf.setValue(rowIndex, "availEffType", availEffType);
        availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
        availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
        // footerKey repeats the SQL padding in Java, so id 42 becomes "    42", matching the
        // qtytype row's key.
        availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

        TradeUtil.setDefaultFieldMapping(module, rowIndex, availSourceConf, false);

        // These three field names are set after the default mapping, so they hold these values
        // even if the mapping wrote the same fields.
        availSourceConf.setValue(rowIndex, "sourceTypeFieldName", "prqSourceType");
        availSourceConf.setValue(rowIndex, "sourceTranFieldName", "prqSourceId");
        availSourceConf.setValue(rowIndex, "sourceLotFieldName", "prqSourceLot");

        setDefaultCond(module, rowIndex, availSourceConf);
    }

    /**
     * Builds a one-criterion "and" filter: prqPr rows need prqprt.completed equal to "false", and
     * po rows need pot.sourceType equal to "prqPr". Any other module gets an empty condFormula
     * string.
     */
    private void setDefaultCond(String moduleName, int rowIndex, SqlTable availSourceConf) {
        JSONObject condObj = new JSONObject();
        JSONArray criteriasList = new JSONArray();

        if (moduleName.equals("prqPr")) {
            condObj.put("mode", "and");

            JSONObject item = new JSONObject();
            item.put("field", "prqprt.completed");
            item.put("operator", "EQUAL");
            item.put("value", "false");

            criteriasList.add(item);
        } else if (moduleName.equals("po")) {
            condObj.put("mode", "and");

            JSONObject item = new JSONObject();
            item.put("field", "pot.sourceType");
            item.put("operator", "EQUAL");
            item.put("value", "prqPr");

            criteriasList.add(item);
        }

        if (criteriasList.size() == 0) {
            availSourceConf.setValue(rowIndex, "condFormula", "");
        } else {
            condObj.put("criterias", criteriasList);
            availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
        }
    }
}
