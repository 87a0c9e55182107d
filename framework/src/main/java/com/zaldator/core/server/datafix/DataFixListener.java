package com.zaldator.core.server.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.logging.CawLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Runs the program's data fixes (the DataFixAdapter classes of the parts' datafix packages) when it
 * starts: each fix once, in the order of its range, fixes of one range in the order of their names.
 * This listener, first in web.xml, runs those before the database structure fix, that fix (fixStructure), those after it and those of
 * the server's start-up; {@link StartedListener}, after the start listeners (and with them the start
 * hooks), runs the synchronous ones and starts the asynchronous ones in the background. A fix that
 * fails (an exception) is logged and tried again at the next start; one that ran is written to
 * datafixlog, with its count (-1 where the fix reports none).
 */
public class DataFixListener implements ServletContextListener {

    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE TABLE `(\\w+)`");

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        runRanges(sce.getServletContext(), DataFix.RangeType.Before_Db_StruFix);
        fixStructure();
        runRanges(sce.getServletContext(), DataFix.RangeType.After_Db_StruFix, DataFix.RangeType.After_Jboss_StartUp);
    }

    /** The database structure fix: makes again each table of db/schema.sql that the database lacks (one that a fix before it dropped). */
    private static void fixStructure() {
        try (InputStream in = DataFixListener.class.getClassLoader().getResourceAsStream("db/schema.sql")) {
            Set<String> tables = new HashSet<>();
            SqlTable existing = CawDs.getResult("select lower(table_name) as name from information_schema.tables where table_schema = database()");
            for (int i = 1; existing != null && i <= existing.size(); i++) {
                tables.add(existing.getString(i, "name"));
            }
            for (String stmt : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
                Matcher create = CREATE_TABLE.matcher(stmt.trim());
                if (create.find() && !tables.contains(create.group(1).toLowerCase())) {
                    CawDs.runUpdate(stmt.trim());
                    CawLog.info("database structure fix: table " + create.group(1) + " made");
                }
            }
        } catch (Exception e) {
            CawLog.error("database structure fix failed: " + e);
        }
    }

    /** The data fixes that run once the start hooks have run. */
    public static class StartedListener implements ServletContextListener {

        @Override
        public void contextInitialized(ServletContextEvent sce) {
            runRanges(sce.getServletContext(), DataFix.RangeType.After_Jboss_Sync, DataFix.RangeType.After_Jboss_Async);
        }
    }

    private static void runRanges(ServletContext context, DataFix.RangeType... ranges) {
        List<DataFixAdapter> fixes = findFixes(context);
        Set<String> done = doneFixes();
        List<DataFixAdapter> async = new ArrayList<>();
        for (DataFix.RangeType range : ranges) {
            for (DataFixAdapter fix : fixes) {
                if (fix.getRange() != range || done.contains(fix.getClass().getName())) {
                    continue;
                }
                if (range == DataFix.RangeType.After_Jboss_Async) {
                    async.add(fix);
                } else {
                    run(fix);
                }
            }
        }
        if (!async.isEmpty()) {
            Thread thread = new Thread(() -> async.forEach(DataFixListener::run), "caw-datafix");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    private static void run(DataFixAdapter fix) {
        String name = fix.getClass().getName();
        try {
            int rows = fix.run();
            MacQuery query = new MacQuery("insert into datafixlog (className, runDate, rowCount) values (:className, now(), :rowCount)");
            query.addParam("className", name);
            query.addParam("rowCount", rows);
            CawDs.runUpdate(query);
            CawLog.info("data fix " + name + ": " + rows + " rows");
        } catch (Exception e) {
            CawLog.error("data fix " + name + " failed: " + e);
        }
    }

    private static Set<String> doneFixes() {
        Set<String> done = new HashSet<>();
        try {
            SqlTable table = CawDs.getResult("select className from datafixlog");
            for (int i = 1; table != null && i <= table.size(); i++) {
                done.add(table.getString(i, "className"));
            }
        } catch (Exception e) {
            CawLog.error("data fixes: cannot read datafixlog: " + e);
        }
        return done;
    }

    /** The fixes of the classes under a datafix package of the web application. */
    private static List<DataFixAdapter> findFixes(ServletContext context) {
        List<String> classNames = new ArrayList<>();
        collect(context, "/WEB-INF/classes/", classNames);
        List<DataFixAdapter> fixes = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String className : classNames) {
            try {
                Class<?> type = Class.forName(className, false, loader);
                if (DataFixAdapter.class.isAssignableFrom(type) && type != DataFixAdapter.class
                        && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
                    fixes.add((DataFixAdapter) type.getDeclaredConstructor().newInstance());
                }
            } catch (Exception | LinkageError e) {
                CawLog.error("data fix " + className + " cannot be made: " + e);
            }
        }
        fixes.sort(Comparator.comparing(fix -> fix.getClass().getSimpleName(), StringLib::compareNatural));
        return fixes;
    }

    private static void collect(ServletContext context, String path, List<String> classNames) {
        Set<String> paths = context.getResourcePaths(path);
        if (paths == null) {
            return;
        }
        for (String child : paths) {
            if (child.endsWith("/")) {
                collect(context, child, classNames);
            } else if (child.contains("/datafix/") && child.endsWith(".class") && !child.contains("$")) {
                classNames.add(child.substring("/WEB-INF/classes/".length(), child.length() - ".class".length()).replace('/', '.'));
            }
        }
    }
}
