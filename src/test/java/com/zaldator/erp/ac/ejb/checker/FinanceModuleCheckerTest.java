/*
 * Asks CheckerLib for the before-save checks of the recReg and payReg modules and checks that
 * removeEmptyAmount is in each list and runs ahead of checkFinanceEmptyTable.
 */
package com.zaldator.erp.ac.ejb.checker;

import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A receipt's or payment's empty footer rule judges the lines it saves: those of no amount are dropped before it. */
public class FinanceModuleCheckerTest {

    @Test
    public void theEmptyFooterRuleRunsAfterTheLinesOfNoAmountAreDropped() throws Exception {
        // getCheckMethods is private and static, so it is opened through reflection and invoked
        // with a null receiver.
        Method found = CheckerLib.class.getDeclaredMethod("getCheckMethods", SeCurdParam.class, CheckType.class, CheckRange.class);
        found.setAccessible(true);
        for (String module : new String[] {"recReg", "payReg"}) {
            List<String> names = new ArrayList<>();
            for (Object check : (List<?>) found.invoke(null, new SeSaveParam(module), CheckType.SAVE, CheckRange.BEFORE)) {
                // Each returned check keeps its target Method in a private field named method,
                // which is read to get the check's name.
                Field method = check.getClass().getDeclaredField("method");
                method.setAccessible(true);
                names.add(((Method) method.get(check)).getName());
            }
            // If checkFinanceEmptyTable is missing, its indexOf is −1 and the assertion fails. The
            // message lists the module and every check name found.
            assertTrue(module + ": " + names, names.indexOf("removeEmptyAmount") >= 0
                    && names.indexOf("removeEmptyAmount") < names.indexOf("checkFinanceEmptyTable"));
        }
    }
}
