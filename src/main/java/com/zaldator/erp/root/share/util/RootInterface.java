package com.zaldator.erp.root.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class RootInterface {

	private Map<String, List<?>> instanceMap = new ConcurrentHashMap<>(); 
	
	/**
	 * Walks the "root_interfaces" cache by integer key from 0 upward and stops at the first
	 * missing entry, so a gap in the numbering hides every later entry.
	 */
	private List<Class> getAllImplClass(String className) {
		List<Class> returnClasList = new ArrayList<>();
		boolean flag = true;
		int i = 0;
		while (flag) {
			Object impl = CawCache.getObject("root_interfaces", i);
			if (impl != null) {
				Properties prop = (Properties) impl;
				if (prop != null) {
					// Each entry maps an interface name to an implementation class name. Classes
					// that fail to load are logged and skipped.
					if (prop.containsKey(className)) {
						try {
							@SuppressWarnings("rawtypes")
							Class clas = ServerUtil.loadClass(prop.getProperty(className), this);
							returnClasList.add(clas);
						} catch (Exception e) {
							CawLog.logException(e);
						}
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
	 * Returns new instances of every registered implementation assignable to clazz. With cache
	 * set, the first complete result for a name is reused, even an empty one.
	 */
	@SuppressWarnings("rawtypes")
	public <T> List<T> getAllImplClassInstance(String className, Class<T> clazz, boolean cache) {
		if (cache && instanceMap.containsKey(className)) {
			return (List<T>) instanceMap.get(className);
		}
		List<T> instanceList = new ArrayList<>();
		boolean failed = false;
		for (Class impl : getAllImplClass(className)) {
			try {
				// Classes not assignable to clazz are left out without notice; classes whose
				// no-argument construction throws are logged, left out and the result is not cached.
				if (clazz.isAssignableFrom(impl)) {
					T t = (T) impl.newInstance();
					instanceList.add(t);
				}
			} catch (Exception e) {
				failed = true;
				CawLog.logException(e);
			}
		}
		if (cache && !failed) {
			instanceMap.put(className, instanceList);
		}
		return instanceList;
	}
}
