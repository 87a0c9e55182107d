package com.zaldator.core.ejb.job;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/** Starts the program's job scheduler (with the jobs of cawjob) with the program, and stops it with it. */
@WebListener
public class CawJobListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // the sessions of the last run are over: no user stays online (onlineuser) for the jobs to refresh
        try {
            CawDs.runUpdate("delete from onlineuser where sysType = 'WEB'");
        } catch (SQLException e) {
            CawLog.logException(e);
        }
        CawJobLib.start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        CawJobLib.shutdown();
    }
}
