/*
 * Finds the classes registered for an interface name in the Properties objects cached under
 * erp_interfaces and creates instances of them. Access goes through one lazily created shared
 * instance.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 获取系统接口实例
 */
public class MacInterface {

    /**
     * 单例实例
     */
    private static volatile MacInterface instance = null;
    /**
     * With the volatile field, the second null check inside the lock makes concurrent first
     * callers create only one instance.
     */
    public static MacInterface getInstance() {
        // 双重检测机制
        if (instance == null) {
            synchronized (MacInterface.class) {
                if (instance == null) {
                    instance = new MacInterface();
                }
            }
        }
        return instance;
    }

    /**
     * 私有化类默认构造方法
     */
    private MacInterface() { }

  /**
   * 获取当前接口所有的实现类
   * @param className    接口名
   */
  private List<Class> getAllImplClass(String className) {
      List<Class> returnClasList = new ArrayList<Class>();
      boolean flag = true;
      int i = 0;
      // Reads entries at keys 0, 1, 2 and so on, stopping at the first null, so any entry after a
      // gap in the numbering is never read.
      while(flag) {
        Object impl = CawCache.getObject("erp_interfaces", i);
        if(impl != null) {
          Properties prop = (Properties)impl;
          if (prop != null && prop.containsKey(className)) {
            try {
              // Each Properties object maps an interface name to a class name; a class that fails
              // to load is logged and skipped, and a class named by several entries is added once
              // per entry.
              returnClasList.add(ServerUtil.loadClass(prop.getProperty(className), this));
            } catch (Exception e) {
              CawLog.error("MacInterface getAllImplClass(" + className + ") : " + e.getMessage());
            }
          }
        } else {
          flag = false;
        }
        i++;
      }
      return returnClasList;
    }

    /**
     * 获取接口所有实现类的实例
     * @param className    接口名
     * @param clazz        类型
     */
    public <T> List<T> getAllImplClassInstance(String className, Class<T> clazz, boolean cache) {
        List<T> instanceList = new ArrayList<T>();
        for(Class impl : getAllImplClass(className)) {
            try {
                // Classes not assignable to clazz are dropped. Each match is built with its
                // no-argument constructor, and failures are logged and skipped, so the list can be
                // shorter than the classes found; every call creates new instances.
                if(clazz.isAssignableFrom(impl)) {
                    instanceList.add((T) impl.newInstance());
                }
            } catch (Exception e) {
                CawLog.error("MacInterface getAllImplClassInstance(" + className + ") : " + e.getMessage());
            }
        }
        return instanceList;
    }
}
