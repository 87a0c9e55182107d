/*
 * Calls the empty-footer checker with a null table for footer "sot". It checks that the result is
 * a failing error message with its numeric id, its message key, its resolved text (the table name
 * capitalised and quoted) and a table locator. It then checks that a CheckResult holding that
 * message fails and shows the same text.
 */
package com.zaldator.core.share.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;

import org.junit.Test;

public class CheckMsgLibTest {

    @Test
    public void anEmptyFooterComesBackAsTheCheckersError() {
        CheckMsg msg = MacCheckerUtil.checkEmptyTable(null, "sot");
        assertFalse(msg.isPass());
        assertEquals(MsgType.Error, msg.getType());
        assertEquals(10300, msg.getId());
        assertEquals("ce01_core_10300", msg.getKey());
        assertEquals("Chk main footer emp: \"Sot\"", msg.getInfo_desc());
        assertEquals("sot", msg.getLocators().get(0).getTableName());
        assertEquals(LocatorType.Table, msg.getLocators().get(0).getType());

        CheckResult result = new CheckResult();
        result.appendCheckMsg(msg);
        assertFalse(result.isPass());
        assertEquals("Chk main footer emp: \"Sot\"", result.getShowInfos());
    }
}
