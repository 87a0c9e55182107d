/*
 * Checks that a table registered as a save parameter of a ModuleController comes back from its
 * private actionParams method as JSON that parses into an SqlTable with the same row. The test
 * builds a one-row table, registers its key for save, stores it as a controller variable, calls
 * actionParams through reflection, and parses the entry back.
 */
package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import java.lang.reflect.Method;

import org.junit.Test;

/** A table that a screen sends with its save (aiCodeConfig's labels) reaches the checkers with its rows. */
public class ActionParamsTest {

    @Test
    public void aTableSentWithTheSaveIsReadBackWithItsRows() throws Exception {
        SqlTable messConfig = new SqlTable();
        messConfig.addField(new SqlTableField("code", String.class));
        messConfig.addField(new SqlTableField("en", String.class));
        messConfig.addRow();
        // Rows are numbered from 1: the single addRow above created row 1, which is why
        // read.size() is later expected to be 1.
        messConfig.setValue(1, "code", "ce01_core.AI6");
        messConfig.setValue(1, "en", "Staff");
        ModuleController controller = new ModuleController("aiCodeConfig");
        controller.addActionParamKey("messConfig", ModuleAction.ActionType.save);
        controller.setVariable("messConfig", messConfig);
        // actionParams is not public, so it is reached through reflection, and setAccessible must
        // come before invoke or the call is refused.
        Method actionParams = ModuleController.class.getDeclaredMethod("actionParams", ModuleAction.ActionType.class);
        actionParams.setAccessible(true);
        JSONObject params = (JSONObject) actionParams.invoke(controller, ModuleAction.ActionType.save);
        // as AICodeConfigChecker.updateMess reads it
        SqlTable read = JSON.parseObject(params.getString("messConfig"), SqlTable.class);
        assertEquals(1, read.size());
        assertEquals("Staff", read.getValue(1, "en"));
    }
}
