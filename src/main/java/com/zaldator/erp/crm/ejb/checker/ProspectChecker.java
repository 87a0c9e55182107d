/*
 * Validates prospect records before they are saved and links them to customer data afterwards, as
 * a set of save checks the framework runs by their annotations. The before-save checks read the
 * main row and the "cust" and "prospectship" sub-tables of the entity. They report problems as
 * CheckMsg results and return null when nothing is wrong. resolveItemNo fills blank item numbers
 * in every sub-table, and upLinkCus runs a stored procedure once the save is done.
 */
package com.zaldator.erp.crm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class ProspectChecker {

    //do not check!
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicatedBank(SeSaveParam param) {
        // Returning null reports no message, as the other checks here do when nothing is wrong, so
        // this check never blocks a save.
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> chkValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();

        // The list is passed through each chkExistDefault call and replaced by what it returns, so
        // messages for both sub-tables end up in one list.
        List<CheckMsg> msgs = ListLib.newList();

        msgs = MacCheckerUtil.chkExistDefault(msgs, entity.getData("cust"), "cust");
        msgs = MacCheckerUtil.chkExistDefault(msgs, entity.getData("prospectship"), "prospectship");

        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkEmail(SeSaveParam param) {
        // The message is built up front but only returned if at least one locator is added to it.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.EMAILFORMATERROR, null);
        SqlEntity entity = param.getSqlEntity();

        String email = entity.getMainData().getString(1, "email");
        if(!StringLib.isEmpty(email)) {
            String[] emailAddrArray = email.split(";");
            for(String item : emailAddrArray) {
                email = item.trim();
                if (!StringLib.isEmpty(email) && !StringLib.isValidEmailAddress(email)) {
                    msg.getLocators().add(new MsgLocator("prospect", "email"));
                    break;
                }
            }
        }
        // Main-row errors are returned at once, so sub-table emails are only checked when the
        // prospect's own email is valid.
        if(msg.getLocators().size() > 0)
            return msg;

        SqlTable cust = entity.getData("cust");
        if (cust != null && cust.size() > 0) {
            // Rows are 1-based. Each row adds at most one locator, carrying its row number, and
            // every bad row is collected before returning.
            for(int i = 1; i <= cust.size(); i++) {
                String emails = cust.getString(i, "email");
                if(!StringLib.isEmpty(emails)) {
                    String[] emailAddrArray = emails.split(";");
                    for (String item : emailAddrArray) {
                        emails = item.trim();
                        if (!StringLib.isEmpty(emails) && !StringLib.isValidEmailAddress(emails)) {
                            MsgLocator locator = new MsgLocator("cust", "email");
                            locator.setRow(i);
                            msg.getLocators().add(locator);
                            break;
                        }
                    }
                }
            }
        }
        // The prospectship table is only checked when no cust row had a bad address.
        if(msg.getLocators().size() > 0)
            return msg;

        SqlTable cusship = entity.getData("prospectship");
        if (cusship != null && cusship.size() > 0) {
            for(int i = 1; i <= cusship.size(); i++) {
                String emails = cusship.getString(i, "email");
                if(!StringLib.isEmpty(emails)) {
                    String[] emailAddrArray = emails.split(";");
                    for (String item : emailAddrArray) {
                        emails = item.trim();
                        if (!StringLib.isEmpty(emails) && !StringLib.isValidEmailAddress(emails)) {
                            MsgLocator locator = new MsgLocator("prospectship", "email");
                            locator.setRow(i);
                            msg.getLocators().add(locator);
                            break;
                        }
                    }
                }
            }
        }
        if(msg.getLocators().size() > 0)
            return msg;

        // Null means every address in all three places passed.
        return null;
    }

    /**
     * Runs at check order 109 and overrides ModuleChecker.resolveItemNo. It applies, as that does,
     * to the modules of the ce01_ applications (the prospect's ce01_crm) or a user-defined editor.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 109, overrideMethod = "ModuleChecker.resolveItemNo")
    public CheckMsg resolveItemNo(SeSaveParam param) {
        if (!MacUtil.matchAppDependence(param.getModule(), "ce01_")
                && !MacUtil.isUdfEditor(param.getMenuCode())) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        // Only sub-tables that have an itemNo field are touched. The main row is not part of
        // getSubDatas here.
        for (SqlTable subData : entity.getSubDatas().values()) {
            if (subData.isFieldExist("itemNo")) {
                for (int i = 1; i <= subData.size(); i++) {
                    if (subData.isFieldExist("itemNo") && subData.getInteger(i, "itemNo") == 0) {
                        // Blank (0) item numbers get the row number left-padded with spaces to width
                        // 6, for example row 3 becomes "     3". Existing values are kept.
                        subData.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
                    }
                }
            }
        }
        // The check only rewrites data and never reports a message.
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 300)
    public void upLinkCus(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable prospect = entity.getMainData();
        // Runs after the save, at order 300, so the prospect id from main row 1 is already stored
        // when the procedure is called.
        String sql = "call up_cus_prospect_link('prospect', " + prospect.getLong(1, "id") + ")";
        CawDs.getSqlResult(sql);
    }

}
