/*
 * Runs three before-save checks on a QC plan. removeEmptyRows has no checkOrder and drops every
 * row whose sizeTo is 0 from the four tables fullqc, normalqc, tightqc and reduceqc. At order 100,
 * chkOtherFields requires the matching free-text field whenever qcStandard, qcClass or qcLevel is
 * "others". At order 200, checkUnique queries qcplan for another plan with the same eight method,
 * plan, standard, class, level and free-text values. Both ordered checks are marked actionBreaker.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;

public class QcPlanChecker {
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg removeEmptyRows(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable tbFullQc = entity.getData("fullqc");
        // Rows are walked from last to first so that a deletion does not shift rows still to be
        // visited. Going forward with rows 2 and 3 both at 0, deleting row 2 would move old row 3
        // into slot 2 while the loop moved on to 3, so it would be skipped.
        for (int i = tbFullQc.size(); i >= 1; i--) {
            // Only an exact 0 is removed; a sizeTo of 0.5 stays.
            if (tbFullQc.getDouble(i, "sizeTo") == 0) {
                tbFullQc.deleteRow(i);
            }
        }
        SqlTable tbNormalQc = entity.getData("normalqc");
        // Same rule as fullqc.
        for (int i = tbNormalQc.size(); i >= 1; i--) {
            if (tbNormalQc.getDouble(i, "sizeTo") == 0) {
                tbNormalQc.deleteRow(i);
            }
        }
        SqlTable tbTightQc = entity.getData("tightqc");
        // Same rule as fullqc.
        for (int i = tbTightQc.size(); i >= 1; i--) {
            if (tbTightQc.getDouble(i, "sizeTo") == 0) {
                tbTightQc.deleteRow(i);
            }
        }
        SqlTable tbReduceQc = entity.getData("reduceqc");
        // Same rule as fullqc.
        for (int i = tbReduceQc.size(); i >= 1; i--) {
            if (tbReduceQc.getDouble(i, "sizeTo") == 0) {
                tbReduceQc.deleteRow(i);
            }
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100, actionBreaker = true)
    public CheckMsg chkOtherFields(SeSaveParam param) {
        // The message is created on the first failure. All three "others" failures then land in
        // one REQUIRED_FIELD message, and null is returned when none fail.
        CheckMsg msg = null;
        SqlTable tableHead = param.getSqlEntity().getMainData();
        if (tableHead != null) {
            // Only the exact value "others" makes the free-text field required.
            if (tableHead.getValueStr(1, "qcStandard").equals("others") && StringLib.isEmpty(tableHead.getValueStr(1, "otherQcStd"))) {
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
                }
                MsgLocator locator = new MsgLocator("qcplan", "otherQcStd");
                // The locator is tied to the plan's header id, not to a row number.
                locator.setId(tableHead.getLong(1, "id"));
                msg.getLocators().add(locator);
            }
            if (tableHead.getValueStr(1, "qcClass").equals("others") && StringLib.isEmpty(tableHead.getValueStr(1, "otherQcClass"))) {
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
                }
                MsgLocator locator = new MsgLocator("qcplan", "otherQcClass");
                locator.setId(tableHead.getLong(1, "id"));
                msg.getLocators().add(locator);
            }
            if (tableHead.getValueStr(1, "qcLevel").equals("others") && StringLib.isEmpty(tableHead.getValueStr(1, "otherQcLvl"))) {
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
                }
                MsgLocator locator = new MsgLocator("qcplan", "otherQcLvl");
                locator.setId(tableHead.getLong(1, "id"));
                msg.getLocators().add(locator);
            }
        }
        return msg;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 200, actionBreaker = true)
    public CheckMsg checkUnique(SeSaveParam param) {
        CheckMsg msg = null;
        SqlTable tableHead = param.getSqlEntity().getMainData();
        if (tableHead != null) {
            // qcId is a primitive long, so it is written into the SQL as a number. All text values
            // go in as named parameters.
            long qcId = tableHead.getLong(1, "id");
            String qcMth = tableHead.getValueStr(1, "qcMth");
            String samplePlan = tableHead.getValueStr(1, "samplePlan");
            String qcStandard = tableHead.getValueStr(1, "qcStandard");
            String otherQcStd = tableHead.getValueStr(1, "otherQcStd");
            String qcClass = tableHead.getValueStr(1, "qcClass");
            String otherQcClass = tableHead.getValueStr(1, "otherQcClass");
            String qcLevel = tableHead.getValueStr(1, "qcLevel");
            String otherQcLvl = tableHead.getValueStr(1, "otherQcLvl");

            StringBuilder sb = new StringBuilder();
            sb.append("select id, code");
            sb.append(" from qcplan");
            sb.append(" where id != " + qcId);
            // Rows with id 0 are never treated as duplicates.
            sb.append(" and id != 0");
            sb.append(" and qcMth = :qcMth");
            sb.append(" and samplePlan = :samplePlan");
            sb.append(" and qcStandard = :qcStandard");
            sb.append(" and qcClass = :qcClass");
            sb.append(" and qcLevel = :qcLevel");
            // The free-text fields are compared even when their choice is not "others". Two plans
            // that differ only in an unused free-text value therefore do not count as duplicates.
            sb.append(" and otherQcStd = :otherQcStd");
            sb.append(" and otherQcClass = :otherQcClass");
            sb.append(" and otherQcLvl = :otherQcLvl");
            MacQuery query = new MacQuery("");
            query.addParam("qcMth", qcMth);
            query.addParam("samplePlan", samplePlan);
            query.addParam("qcStandard", qcStandard);
            query.addParam("qcClass", qcClass);
            query.addParam("qcLevel", qcLevel);
            query.addParam("otherQcStd", otherQcStd);
            query.addParam("otherQcClass", otherQcClass);
            query.addParam("otherQcLvl", otherQcLvl);
            query.setQuery(sb.toString());
            com.zaldator.core.share.data.SqlTable chkTable = CawDs.getSqlResult(query);

            // Any match blocks the save. Only the first matching row's code is shown, filled into
            // the duplicated_key text in place of %dupMess%, as the plan label followed by the
            // code in brackets.
            if (chkTable != null && chkTable.size() > 0) {
                String info = CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", CawGlobal.getMess("ce01_trdg.qcplan") + "[" + chkTable.getValueStr(1, "code") + "]");
                msg = CheckMsgLib.createMsg(CawError.NOTALLOW_SAVE, info);
                msg.setInfo_desc(info);
            }
        }
        return msg;
    }
}
