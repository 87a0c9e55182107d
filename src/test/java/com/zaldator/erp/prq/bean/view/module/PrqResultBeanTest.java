package com.zaldator.erp.prq.bean.view.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.ui.application.FacesAssistant;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The requisition result (prqResult): its page's Stock by location posts on a cell that the bean leaves editable on a
 * demand line, whose product (proId) it keeps read-only.
 */
public class PrqResultBeanTest {

    @Test
    public void stockByLocationPostsOnACellOfTheLine() throws Exception {
        FacesAssistant.resetOffRequest();
        SqlTable demand = new SqlTable();
        demand.addField(new SqlTableField("sourceType", String.class));
        demand.addField(new SqlTableField("flowTypeId", Long.class));
        demand.addRow();
        PrqResultBean bean = new PrqResultBean() {
            @Override
            public SqlTable getMainFooter() {
                return demand;
            }

            @Override
            public SqlTable getMainData() {
                return demand;
            }
        };
        Matcher stock = Pattern.compile("'(\\w+)', \\{command: 'viewLocLvl'}").matcher(Files.readString(Paths.get("src/main/webapp/view/prqResult.xhtml")));

        assertTrue(stock.find());
        assertFalse(bean.footerCellEditable("prqdemandt", 1, "proId"));
        assertTrue(bean.footerCellEditable("prqdemandt", 1, stock.group(1)));
    }
}
