/*
 * Runs one stock costing method as a Runnable on a worker thread. The worker blocks until the
 * shared start latch opens, then resolves the class name and method name configured for its method
 * key in the erp_stkMth cache. It invokes that method reflectively on a new instance with six
 * tables, and appends a row holding the Boolean outcome and the method key to the shared result
 * table. The caller counts down startSignal to release workers and waits on doneSignal for them to
 * finish.
 */
package com.zaldator.erp.trdg.ejb.util.cost;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

class CostCalcThread implements Runnable {
    private final CountDownLatch startSignal;
    private final CountDownLatch doneSignal;
    private final String stk_mth;
    private final SqlTable retTable;
    private final SqlTable varList;
    private final SqlTable proList;
    private final SqlTable stkinList;
    private final SqlTable stkoutList;
    private final SqlTable Stock_open;
    private final SqlTable Stock_bal;

    CostCalcThread(String stk_mth, SqlTable varList, SqlTable retTable, SqlTable proList, SqlTable stkinList, SqlTable stkoutList, SqlTable Stock_open, SqlTable Stock_bal, CountDownLatch startSignal, CountDownLatch doneSignal) {
        this.startSignal = startSignal;
        this.doneSignal = doneSignal;
        this.stk_mth = stk_mth;
        this.varList = varList;
        this.retTable = retTable;
        this.proList = proList;
        this.stkinList = stkinList;
        this.stkoutList = stkoutList;
        this.Stock_open = Stock_open;
        this.Stock_bal = Stock_bal;
    }

    @Override
    public void run() {
        try {
            // Every worker given the same startSignal waits here, so all of them start their
            // calculations once it reaches zero.
            startSignal.await();
            CawLog.info(stk_mth + " start");
            retTable.addRow();
            // Rows are 1-based, so size() right after addRow addresses the new row. An
            // interruption while waiting skips both writes.
            retTable.setValue(retTable.size(), "status", doCostCalc());
            retTable.setValue(retTable.size(), "message", stk_mth);
            CawLog.info(stk_mth + " end");
        } catch (InterruptedException ex) {
        } finally {
            // countDown runs on every exit so the waiting caller is always released.
            doneSignal.countDown();
        }
    }

    /**
     * Returns Boolean false on any lookup, reflection or invocation failure, or on a throw from
     * the costing method itself. Otherwise it returns the method's result converted by
     * ConvertLib.toBoolean.
     */
    public Object doCostCalc() {
        Object result = null;
        try {
            // The cache maps each method key to a JSON object with ejbClass and ejbMethod. A
            // missing key raises a NullPointerException, which the catch turns into false.
            Map<String, JSONObject> stkItemList = (Map<String, JSONObject>) CawCache.getObject("erp_stkMth", "stkItem");
            String ejbStr = stkItemList.get(stk_mth).getString("ejbClass");
            String methodStr = stkItemList.get(stk_mth).getString("ejbMethod");

            Class<?> classz = Class.forName(ejbStr);
            // newInstance needs an accessible no-argument constructor. Any failure here is handled
            // by the catch below.
            Object ejbClass = classz.newInstance();

            if (ejbClass == null) {
                CawLog.error(stk_mth + " ejcClass:" + ejbStr + " is miss!");
                return false;
            }
            // getDeclaredMethod matches only a method declared on that exact class with exactly
            // six SqlTable parameters. When none is found it throws NoSuchMethodException rather
            // than returning null.
            Method method = ejbClass.getClass().getDeclaredMethod(methodStr, SqlTable.class, SqlTable.class, SqlTable.class, SqlTable.class, SqlTable.class, SqlTable.class);
            if (method == null) {
                CawLog.error(stk_mth + " ejcMethod:" + methodStr + " is miss!");
                return false;
            }

            // The argument order is proList, varList, stkinList, stkoutList, Stock_open,
            // Stock_bal. This differs from the constructor's order, and the target method's
            // parameters must follow it.
            result = method.invoke(ejbClass, proList, varList, stkinList, stkoutList, Stock_open, Stock_bal);
        } catch (Exception e) {
            CawLog.error(stk_mth + " doCostCalc Error:" + e.getMessage());
            return false;
        }
        return ConvertLib.toBoolean(result);
    }
}
