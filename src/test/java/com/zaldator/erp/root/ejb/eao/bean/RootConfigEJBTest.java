package com.zaldator.erp.root.ejb.eao.bean;

import static org.junit.Assert.assertTrue;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.erp.ac.ejb.eao.bean.AcMassMailHandler;
import com.zaldator.erp.root.share.interfaces.MassMailHandler;
import com.zaldator.erp.root.share.util.RootUtil;

import java.lang.reflect.Method;

import org.junit.Test;

/** The start loads the applications' interface files of the one WAR, so a mass mail finds the customers' handler. */
public class RootConfigEJBTest {

    @Test
    public void loadsTheMassMailHandlers() throws Exception {
        if (!CawCache.isCacheExist("root_interfaces")) {
            CawCache.addSelfPopulatingCache("root_interfaces", 1000l, 0l, false, new CawCacheEntryFactory());
        }
        // the step of initConfig that reads META-INF/interfaces (the other writes a row to the database)
        Method load = RootConfigEJB.class.getDeclaredMethod("loadRootInterfaces");
        load.setAccessible(true);
        load.invoke(new RootConfigEJB());
        assertTrue(RootUtil.getAllImplClassInstance(MassMailHandler.class.getName(), MassMailHandler.class, false)
                .stream().anyMatch(h -> h instanceof AcMassMailHandler));
    }
}
