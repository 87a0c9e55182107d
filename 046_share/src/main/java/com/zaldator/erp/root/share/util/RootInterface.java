package com.zaldator.erp.root.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.util.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RootInterface {

	private Map<String, List<?>> instanceMap = new HashMap<>(); 
	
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
					// that fail to load are skipped silently.
					if (prop.containsKey(className)) {
						try {
							@SuppressWarnings("rawtypes")
							Class clas = (Class) ServerUtil.loadClass(prop.getProperty(className), this);
							returnClasList.add(clas);
						} catch (Exception e) {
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
	 * set, the first result for a name is reused, even an empty one.
	 */
	@SuppressWarnings("rawtypes")
	public <T> List<T> getAllImplClassInstance(String className, Class<T> clazz, boolean cache) {
		if (cache && instanceMap.containsKey(className)) {
			return (List<T>) instanceMap.get(className);
		}
		List<T> instanceList = new ArrayList<>();
		for (Class impl : getAllImplClass(className)) {
			try {
				// Classes not assignable to clazz, and classes whose no-argument construction
				// throws, are left out without notice.
				if (clazz.isAssignableFrom(impl)) {
					T t = (T) impl.newInstance();
					instanceList.add(t);
				}
			} catch (Exception e) {
			}
		}
		if (cache) {
			instanceMap.put(className, instanceList);
		}
		return instanceList;
	}
}
