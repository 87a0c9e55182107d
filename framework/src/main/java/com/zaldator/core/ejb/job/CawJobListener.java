package com.zaldator.core.ejb.job;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/** Starts the program's job scheduler (with the jobs of cawjob) with the program, and stops it with it. */
@WebListener
public class CawJobListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        CawJobLib.start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        CawJobLib.shutdown();
    }
}
