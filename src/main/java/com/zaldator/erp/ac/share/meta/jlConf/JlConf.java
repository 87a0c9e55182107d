/*
 * Collects one module's JlConfItem entries in a map keyed by each item's type, so a later item
 * with the same type replaces the earlier one.
 */
package com.zaldator.erp.ac.share.meta.jlConf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JlConf implements Serializable{

	private static final long serialVersionUID = 6181645278583102761L;

	String module = "";
	Map<String, JlConfItem> itemMap = new HashMap<>();

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public Map<String, JlConfItem> getItemMap() {
		return itemMap;
	}


	public void addItem(JlConfItem item) {
		itemMap.put(item.getType(), item);
	}
	/**
	 * Returns null when no item with that type was added.
	 */
	public JlConfItem getItem(String key) {
		if (itemMap.containsKey(key)) {
			return itemMap.get(key);
		} else {
			return null;
		}
	}
}
