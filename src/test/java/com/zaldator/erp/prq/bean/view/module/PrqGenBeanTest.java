/*
 * Creates a database and points JNDI at a factory that serves only the automatic code service,
 * then drives PrqGenBean directly with an in-memory line table. The first test calls validRequired
 * with tranCode required for prqPr. It moves the prqPr row of autogencode from absent to off to
 * on, and expects refusal until the automatic code is on. The second test reads the page's markup
 * for the cell name the Split button posts on and checks that the bean leaves that cell editable.
 */
package com.zaldator.erp.prq.bean.view.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.bean.general.gencode.AutoGenCodeEJB;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.ui.application.FacesAssistant;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generation (prqGen) of a requisition from a result's line: the requisition needs its code from the line
 * unless the automatic code of prqPr gives it, so a line without one is refused until that code is used.
 */
public class PrqGenBeanTest {

    private static final String DB = "erp_test_prq_gen";

    /** JNDI of the test: the automatic codes' service. */
    public static class Naming implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        // Any name containing AutoGenCodeEJB gets a new local instance; other
                        // lookups throw NameNotFoundException and other Context calls return null.
                        if (method.getName().equals("lookup") && args[0].toString().contains("AutoGenCodeEJB")) {
                            return new AutoGenCodeEJB();
                        }
                        if (method.getName().equals("lookup")) {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        return null;
                    });
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aLineWithoutCodeWaitsForTheAutomaticCodeOfTheRequisition() throws Exception {
        FacesAssistant.resetOffRequest();
        // Only the columns validRequired needs are built; tranCode stays null, so the line lacks
        // its code while tranDate is filled.
        SqlTable lines = new SqlTable();
        lines.addField(new SqlTableField("tableSelectAll", Boolean.class));
        lines.addField(new SqlTableField("tranId", Long.class));
        lines.addField(new SqlTableField("moduleName", String.class));
        lines.addField(new SqlTableField("tranCode", String.class));
        lines.addField(new SqlTableField("tranDate", Date.class));
        lines.addRow();
        lines.setValue(1, "tableSelectAll", true);
        lines.setValue(1, "moduleName", "prqPr");
        lines.setValue(1, "tranDate", new Date());
        PrqGenBean bean = new PrqGenBean();
        bean.setShowTable(lines);
        // Required fields per module name: a prqPr line needs both tranCode and tranDate.
        Map<String, List<String>> required = Map.of("prqPr", List.of("tranCode", "tranDate"));

        // With no autogencode row for prqPr, the missing code refuses the line.
        assertFalse(bean.validRequired(required, null));
        CawDs.runUpdate("insert into autogencode (code, useAutoGen) values ('prqPr', 0)");
        // A row with useAutoGen 0 still refuses it.
        assertFalse(bean.validRequired(required, null));
        CawDs.runUpdate("update autogencode set useAutoGen = 1 where code = 'prqPr'");
        // With useAutoGen 1 the automatic code supplies the code, so the line passes.
        assertTrue(bean.validRequired(required, null));
    }

    /** The page's Split posts on the line's split cell, which the bean keeps editable (a line's qty may be locked). */
    @Test
    public void splitPostsOnTheSplitCell() throws Exception {
        FacesAssistant.resetOffRequest();
        SqlTable lines = new SqlTable();
        lines.addField(new SqlTableField("moduleName", String.class));
        lines.addRow();
        PrqGenBean bean = new PrqGenBean();
        bean.setShowTable(lines);
        // Captures the quoted word before {command: 'splitBtn'} in prqGen.xhtml, the cell the
        // button posts on; the path is relative to the working directory, so the test must run
        // from the module root.
        Matcher split = Pattern.compile("'(\\w+)', \\{command: 'splitBtn'}").matcher(Files.readString(Paths.get("src/main/webapp/view/prqGen.xhtml")));

        assertTrue(split.find());
        // The cell name comes from the page, so renaming the cell in the page or in the bean alone
        // fails the test.
        assertTrue(bean.footerCellEditable(bean.getTableName(), 1, split.group(1)));
    }
}
