package com.zaldator.core.ejb.checker.base;

import com.zaldator.core.ejb.bean.general.gencode.GenCodeLib;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.logging.CawLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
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
 * does not run.
 */
public class CheckerLib {

    public static void runChecker(SeCurdParam param, CheckType type, CheckRange range) {
        runTranChecker(param, type, range, null);
    }

    /** As runChecker; a method that also takes a Connection gets conn (the operation's transaction). */
    public static void runTranChecker(SeCurdParam param, CheckType type, CheckRange range, Connection conn) {
        if (type == CheckType.SAVE && range == CheckRange.BEFORE && param instanceof SeSaveParam) {
            GenCodeLib.genEmptyCode((SeSaveParam) param);
        }
        for (CheckMethod check : getCheckMethods(param, type, range)) {
            Method method = check.method;
            Object[] args = method.getParameterCount() == 2 ? new Object[]{param, conn} : new Object[]{param};
            boolean passed = param.isPass();
            try {
                Object result = method.invoke(checkerOf(param, check.checkerClass), args);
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
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                CawLog.error("checker " + check.checkerClass.getName() + "." + method.getName() + ": " + cause);
                param.appendCheckMsg(CheckMsgLib.createExcepMsg(cause, method.getName()));
                param.setPass(false);
            } catch (ReflectiveOperationException e) {
                CawLog.logException(e);
                param.appendCheckMsg(CheckMsgLib.createMsg(CawError.EXCEPTION, e.toString()));
                param.setPass(false);
            }
            if (passed && !param.isPass() && method.getAnnotation(EntityCheck.class).actionBreaker()) {
                break;
            }
        }
    }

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
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = CheckerLib.class.getClassLoader();
        }
        for (String className : module.getChecker().keySet()) {
            try {
                classes.add(Class.forName(className, true, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                CawLog.error("checker class " + className + " of module " + module.getName() + ": " + e);
            }
        }
        return classes;
    }

    private static List<CheckMethod> getCheckMethods(SeCurdParam param, CheckType type, CheckRange range) {
        List<CheckMethod> found = new ArrayList<>();
        Set<String> overridden = new HashSet<>();
        Map<String, Set<String>> skip = param instanceof SeSaveParam ? ((SeSaveParam) param).getSkip_checkerMethod() : null;
        int order = 0;
        for (Class<?> checkerClass : getCheckerClasses(param.getModuleInfo())) {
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
                found.add(new CheckMethod(checkerClass, method, check.checkOrder(), order++));
            }
        }
        found.removeIf(m -> overridden.contains(m.checkerClass.getSimpleName() + "." + m.method.getName()));
        found.sort(Comparator.comparingInt((CheckMethod m) -> m.checkOrder).thenComparingInt(m -> m.position));
        return found;
    }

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
        Class<?>[] types = method.getParameterTypes();
        return (types.length == 1 || types.length == 2 && types[1] == Connection.class)
                && types[0].isInstance(param);
    }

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
