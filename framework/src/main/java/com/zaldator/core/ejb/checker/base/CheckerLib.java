/*
 * getCheckMethods gathers the matching annotated methods from the classes that getCheckerClasses
 * loads, drops the overridden and skipped ones, and sorts the rest. runTranChecker then invokes
 * each one by reflection on an instance that checkerOf keeps in param.getCheckers(), and adds what
 * each returns to the param's messages. A checker's failure is judged only on the messages and
 * pass state that it added itself. So an earlier failure neither counts against it nor sets off
 * its actionBreaker. checkFields runs only while the save still passes, and it reaches
 * checkDupCode only when no required field is empty.
 */
package com.zaldator.core.ejb.checker.base;

import com.zaldator.core.ejb.bean.general.gencode.GenCodeLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the checkers of a module: the methods annotated @EntityCheck of the module's checker
 * classes whose type and range match, in checkOrder. A method returns a CheckMsg, a list of them
 * or nothing; a message that does not pass fails the operation (param.isPass() turns false),
 * and a failing method marked actionBreaker stops the checkers that follow. A method named by
 * another one's overrideMethod ("ClassSimpleName.method"), or by the save's skip_checkerMethod,
 * does not run. A save's BEFORE checkers end with the module's required field and code checks.
 */
public class CheckerLib {

    /**
     * Checker methods with two arguments get a null Connection here; only runTranChecker passes
     * one.
     */
    public static void runChecker(SeCurdParam param, CheckType type, CheckRange range) {
        runTranChecker(param, type, range, null);
    }

    /** As runChecker; a method that also takes a Connection gets conn (the operation's transaction). */
    public static void runTranChecker(SeCurdParam param, CheckType type, CheckRange range, Connection conn) {
        // Before any BEFORE checker of a save, GenCodeLib.genEmptyCode and
        // SqlEntityEAO.approveUnset are called on it, so the checkers below and checkFields see
        // the record as those calls leave it.
        if (type == CheckType.SAVE && range == CheckRange.BEFORE && param instanceof SeSaveParam) {
            GenCodeLib.genEmptyCode((SeSaveParam) param);
            SqlEntityEAO.approveUnset(((SeSaveParam) param).getSqlEntity());
        }
        for (CheckMethod check : getCheckMethods(param, type, range)) {
            Method method = check.method;
            // accepts has already limited the methods to one parameter, or two with a Connection
            // second, so the count alone picks the argument array; conn may be null.
            Object[] args = method.getParameterCount() == 2 ? new Object[]{param, conn} : new Object[]{param};
            // The pass state and message count taken before the call let the test below judge this
            // method alone, whatever earlier methods did.
            boolean passed = param.isPass();
            int msgCount = param.getMsgs().size();
            try {
                // checkerOf returns the instance already kept for this class when there is one, so
                // fields it set in an earlier method are still there.
                Object result = method.invoke(checkerOf(param, check.checkerClass), args);
                // A null result, from a void method or one with nothing to report, adds nothing,
                // and so does anything that is neither a CheckMsg nor a Collection; in a
                // collection, elements that are not a CheckMsg are ignored.
                if (result instanceof CheckMsg) {
                    param.appendCheckMsg((CheckMsg) result);
                } else if (result instanceof Collection) {
                    for (Object msg : (Collection<?>) result) {
                        if (msg instanceof CheckMsg) {
                            param.appendCheckMsg((CheckMsg) msg);
                        }
                    }
                }
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps what the checker itself threw, and its cause
                // becomes the message. The operation fails, but the loop goes on unless the method
                // is an actionBreaker.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                CawLog.error("checker " + check.checkerClass.getName() + "." + method.getName() + ": " + cause);
                param.appendCheckMsg(CheckMsgLib.createExcepMsg(cause, method.getName()));
                param.setPass(false);
            } catch (ReflectiveOperationException e) {
                CawLog.logException(e);
                param.appendCheckMsg(CheckMsgLib.createMsg(CawError.EXCEPTION, e.toString()));
                param.setPass(false);
            }
            // && binds before ||, so failed is true when this method turned pass from true to
            // false, or added a message that does not pass. Example: pass is already false with 3
            // messages, and the method adds one passing message, so failed is false and no break
            // happens.
            boolean failed = passed && !param.isPass() || param.getMsgs().stream().skip(msgCount).anyMatch(msg -> !msg.isPass());
            // getAnnotation is never null here, because getCheckMethods keeps only annotated
            // methods.
            if (failed && method.getAnnotation(EntityCheck.class).actionBreaker()) {
                break;
            }
        }
        // isPass covers the whole operation, so a failure from any checker above skips the field
        // checks.
        if (type == CheckType.SAVE && range == CheckRange.BEFORE && param instanceof SeSaveParam && param.isPass()) {
            checkFields((SeSaveParam) param);
        }
    }

    /**
     * Ends the BEFORE checkers of every save, the screen's and the services': refuses an empty
     * required field (the module's code field when the module checks its codes, and the columns
     * that the dictionary marks required) and a code that another record of the module has, within
     * the record's business entity where the main table has beId (in all of them where the module's
     * codeDupLevel is ALL).
     */
    private static void checkFields(SeSaveParam param) {
        Module module = param.getModuleInfo();
        SqlEntity entity = param.getSqlEntity();
        // Nothing is checked without a module, an entity or at least one main row.
        if (module == null || entity == null || entity.getMainData() == null || entity.getMainData().size() == 0) {
            return;
        }
        SqlTable main = entity.getMainData();
        String codeField = EntityLib.getCodeField(module);
        // Codes are checked only when the module asks for it and the main data carries the code
        // column.
        boolean checkCode = module.isCheckCodeExist() && main.isFieldExist(codeField);
        CheckMsg required = null;
        // Each table of the module definition is visited; the main table is checked on main, the
        // others on the entity's data of that name.
        for (String name : module.getTable().keySet()) {
            DdTable dd = CawGlobal.getDDTable(name);
            SqlTable table = name.equals(module.getMainTable()) ? main : entity.getData(name);
            // Tables the dictionary does not know, virtual ones and those with no data in this
            // save are passed over.
            if (dd == null || dd.isVirtual() || table == null) {
                continue;
            }
            for (DdColumn col : dd.getColumn().values()) {
                // The code field counts as required only in the main table.
                boolean isCode = checkCode && table == main && col.getName().equals(codeField);
                // A column absent from the save's data is not checked, so a save that leaves it
                // out passes this test.
                if (!(col.isRequired() || isCode) || !table.isFieldExist(col.getName())) {
                    continue;
                }
                for (int row = 1; row <= table.size(); row++) {
                    if (isEmpty(table.getValue(row, col.getName()))) {
                        // One REQUIRED_FIELD message gathers a locator for each empty cell.
                        // Locators in the main table carry no row, detail locators carry one; an
                        // empty required column in row 3 of a detail points at row 3.
                        required = required != null ? required : CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                        required.getLocators().add(table == main ? new MsgLocator(name, col.getName())
                                : new MsgLocator(name, col.getName(), row));
                    }
                }
            }
        }
        // An empty field ends the checks here, so the duplicate code query never runs for an empty
        // code.
        if (required != null) {
            param.appendCheckMsg(required);
            return;
        }
        if (checkCode) {
            param.appendCheckMsg(checkDupCode(module, main, codeField));
        }
    }

    /**
     * Looks for one other record of the main table with the same code. id <> :id leaves out the
     * record itself, with 0 used when the main data has no id column. beId narrows the search to
     * the record's business entity unless codeDupLevel is ALL, and ce01Module narrows it to the
     * module's records where that column exists. Only row 1 of the main data is tested.
     */
    private static CheckMsg checkDupCode(Module module, SqlTable main, String codeField) {
        String mainTable = module.getMainTable();
        // The table and column names come from the module definition and go into the text. The
        // beId and module parameters are always added, but MacQuery binds them only where the text
        // names them; limit 1 because only whether one exists matters.
        MacQuery query = new MacQuery("select id from " + mainTable + " where `" + codeField + "` = :code and id <> :id"
                + (main.isFieldExist("beId") && !"ALL".equals(module.getCodeDupLevel()) ? " and beId = :beId" : "")
                + (main.isFieldExist("ce01Module") ? " and ce01Module = :module" : "") + " limit 1");
        query.addParam("code", main.getString(1, codeField));
        query.addParam("id", main.isFieldExist("id") ? main.getLong(1, "id") : 0L);
        query.addParam("beId", main.isFieldExist("beId") ? main.getLong(1, "beId") : 0L);
        query.addParam("module", module.getName());
        SqlTable found = CawDs.getSqlResult(query);
        if (found == null || found.size() == 0) {
            return null;
        }
        CheckMsg msg = CheckMsgLib.createMsg(CawError.DUP_CODE);
        msg.getLocators().add(new MsgLocator(mainTable, codeField));
        return msg;
    }

    /** A blank text, a zero (an id that points at no record) or an empty date. */
    private static boolean isEmpty(Object value) {
        // Example: null, "  ", 0, 0L and 0.0 are empty; Boolean false, which is not a Number, is
        // not.
        return value == null || value instanceof String && ((String) value).trim().isEmpty()
                || value instanceof Number && ((Number) value).doubleValue() == 0
                || value instanceof Date && DateLib.isEmptyDate((Date) value);
    }

    /**
     * Creates the checker with its no-argument constructor on first use and puts it in the map
     * from param.getCheckers(), so later lookups of the same class through that map give the same
     * instance.
     */
    private static Object checkerOf(SeCurdParam param, Class<?> checkerClass) throws ReflectiveOperationException {
        Map<Class<?>, Object> checkers = param.getCheckers();
        Object checker = checkers.get(checkerClass);
        if (checker == null) {
            checker = checkerClass.getDeclaredConstructor().newInstance();
            checkers.put(checkerClass, checker);
        }
        return checker;
    }

    /** The checker classes of the module, as its definition names them. */
    public static List<Class<?>> getCheckerClasses(Module module) {
        List<Class<?>> classes = new ArrayList<>();
        if (module == null || module.getChecker() == null) {
            return classes;
        }
        // Falls back to the loader of CheckerLib when the thread has no context class loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = CheckerLib.class.getClassLoader();
        }
        // Classes load in the key order of module.getChecker(), which becomes the tie-break order
        // for equal checkOrder; Class.forName with true runs each class's static initializer.
        for (String className : module.getChecker().keySet()) {
            // A class that fails to load is logged and left out, so the module's other checkers
            // still run.
            try {
                classes.add(Class.forName(className, true, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                CawLog.error("checker class " + className + " of module " + module.getName() + ": " + e);
            }
        }
        return classes;
    }

    /**
     * Example: A.check1 has checkOrder 0, and B.check2 has checkOrder 5 and overrideMethod
     * "A.check1"; only B.check2 remains. Overrides come only from methods that match this type and
     * range and were not skipped. They name classes by simple name, so any checker class with that
     * simple name loses the method.
     */
    private static List<CheckMethod> getCheckMethods(SeCurdParam param, CheckType type, CheckRange range) {
        List<CheckMethod> found = new ArrayList<>();
        Set<String> overridden = new HashSet<>();
        // skip_checkerMethod maps a checker class's full name to the names of methods to leave
        // out; only saves carry it.
        Map<String, Set<String>> skip = param instanceof SeSaveParam ? ((SeSaveParam) param).getSkip_checkerMethod() : null;
        int order = 0;
        for (Class<?> checkerClass : getCheckerClasses(param.getModuleInfo())) {
            // getMethods gives public methods, inherited ones included, in no fixed order; sorting
            // by name makes the run order repeatable.
            Method[] methods = checkerClass.getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                EntityCheck check = method.getAnnotation(EntityCheck.class);
                if (check == null || check.range() != range || !hasType(check, type)
                        || !accepts(method, param)) {
                    continue;
                }
                Set<String> skipped = skip == null ? null : skip.get(checkerClass.getName());
                if (skipped != null && skipped.contains(method.getName())) {
                    continue;
                }
                if (!check.overrideMethod().isEmpty()) {
                    overridden.add(check.overrideMethod());
                }
                // position records the order of discovery, class by class and then by name, and
                // breaks ties of checkOrder below.
                found.add(new CheckMethod(checkerClass, method, check.checkOrder(), order++));
            }
        }
        // Removal runs after every class is read, so an override also drops a method found before
        // its overrider.
        found.removeIf(m -> overridden.contains(m.checkerClass.getSimpleName() + "." + m.method.getName()));
        found.sort(Comparator.comparingInt((CheckMethod m) -> m.checkOrder).thenComparingInt(m -> m.position));
        return found;
    }

    /**
     * The default empty type matches no operation, so a method has to list its types to run at
     * all.
     */
    private static boolean hasType(EntityCheck check, CheckType type) {
        for (CheckType t : check.type()) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /** The method takes this param, alone or with a Connection. */
    private static boolean accepts(Method method, SeCurdParam param) {
        // Example: a method taking SeSaveParam is left out for a param that is not a SeSaveParam;
        // methods with no parameters, or more than two, never qualify.
        Class<?>[] types = method.getParameterTypes();
        return (types.length == 1 || types.length == 2 && types[1] == Connection.class)
                && types[0].isInstance(param);
    }

    /**
     * checkerClass is kept beside method because an inherited method's declaring class can differ
     * from the class it is invoked on, whose simple name the overrides match.
     */
    private static class CheckMethod {
        final Class<?> checkerClass;
        final Method method;
        final int checkOrder;
        final int position;

        CheckMethod(Class<?> checkerClass, Method method, int checkOrder, int position) {
            this.checkerClass = checkerClass;
            this.method = method;
            this.checkOrder = checkOrder;
            this.position = position;
        }
    }
}
