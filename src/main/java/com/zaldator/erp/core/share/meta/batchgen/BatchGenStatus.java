/*
 * Tracks one batch run over the source rows of several modules, one module at a time. addCount
 * hands out 1-based row numbers, allowing at most maxRunCount at once. addComCount stores each
 * generated id at its row's slot. Once every row of the current module is complete, changeModule
 * saves that module's ids and moves to a module not yet in ids. Counter updates are synchronized;
 * the plain getters read without the lock.
 */
package com.zaldator.erp.core.share.meta.batchgen;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.StringLib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchGenStatus {
	String frameKey;

	int curCount = 0;
	int comCount = 0;
	int runCount = 0;
	int maxRunCount = 0;
	int frameCount = 1;
	boolean running = false;
	boolean submit = false;

	String curModule;

	Long[] idList;
	Map<String, List<SqlTable>> sourceData;
	Map<String, String> listenerMap;
	JSONObject extraParam;
	Map<String, List<Long>> ids;


	public BatchGenStatus(String curModule,
                          Map<String, String> listenerMap,
                          Map<String, List<SqlTable>> sourceData,
                          String frameKey,
                          int maxRunCount,
                          JSONObject extraParam) {
		this.curModule = curModule;
		this.listenerMap = listenerMap;
		this.sourceData = sourceData;
		this.frameKey = frameKey;
		this.maxRunCount = maxRunCount;
		this.extraParam = extraParam;
		// getSourceList is called here, so sourceData must hold a list for curModule; otherwise
		// size() throws NullPointerException.
		this.idList = new Long[getSourceList().size()];
		this.ids = new HashMap<>();
	}

	/**
	 * curCount is 1-based, so 1 reads row 0. A value of 0 or less reaches get with a negative
	 * index and throws.
	 */
	public synchronized SqlTable getSourceTable(int curCount){
		if (getSourceList() != null && curCount <= getSourceList().size()) {
			return ClassLib.copyObject(getSourceList().get(curCount - 1));
		}
		return null;
	}

	/**
	 * Returns -1 when every row has been handed out or maxRunCount slots are busy. With a limit of
	 * 2 and 5 rows, calls return 1, 2, then -1 until addComCount frees a slot.
	 */
	public synchronized int addCount() {
		int newCurCount = -1;
		if (getSourceList() != null && runCount < maxRunCount && curCount < getSourceList().size()) {
			newCurCount = ++curCount;
			runCount++;
		}
		return newCurCount;
	}

	/**
	 * curCount must be a number returned by addCount. Each call raises comCount, so calling twice
	 * for one row counts it twice.
	 */
	public synchronized int addComCount(int curCount,long genId) {
		comCount++;
		runCount--;
		idList[curCount - 1] = genId;
		return comCount;
	}

	public synchronized int addFrameCount() {
		frameCount++;
		return frameCount;
	}

	public int getCurCount() {
		return curCount;
	}

	public int getComCount() {
		return comCount;
	}

	public int getRunCount() {
		return runCount;
	}

	public int getMaxRunCount() {
		return maxRunCount;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public JSONObject getExtraParam() {
		if(extraParam.containsKey(curModule)){
			return extraParam.getJSONObject(curModule);
		}
		return new JSONObject();
	}

	/**
	 * Returns -1 when the current module has no list in sourceData.
	 */
	public int getTTLCount() {
		if (getSourceList() == null) {
			return -1;
		}
		return getSourceList().size();
	}

	public String getFrameKey() {
		return frameKey;
	}

	private List<SqlTable> getSourceList() {
		return sourceData.get(curModule);
	}

	public String getBeanListener() {
		return listenerMap.get(curModule);
	}

	/**
	 * Returns true only while the flag is set and at least one row is in flight.
	 */
	public boolean isRunning() {
		return running && runCount > 0;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isSubmit() {
		return submit;
	}

	public void setSubmit(boolean submit) {
		this.submit = submit;
	}

	public String getCurModule() {
		return curModule;
	}

	public Map<String, List<Long>> getIds() {
		return ids;
	}

	public Map<String, List<SqlTable>> getSourceData() {
		return sourceData;
	}

	/**
	 * Every module in sourceData needs an id list at least as long as its rows. An empty
	 * sourceData gives true.
	 */
	public boolean isCompleted(){
		boolean status = true;
		for(String moduleName:sourceData.keySet()){
			if(!ids.containsKey(moduleName)||ids.get(moduleName).size()<sourceData.get(moduleName).size()){
				status = false;
				break;
			}
		}
		return status;
	}

	/**
	 * Take module A with 3 rows and module B. After three addComCount calls on A, comCount equals
	 * 3, so A's ids are stored, B is chosen, counters reset, frameCount returns to 1, and the
	 * method returns true. When the last module completes, its ids are stored but the method
	 * returns false. The next module follows sourceData's key order.
	 */
	public boolean changeModule() {
		boolean flag = false;
		String nextModule = "";
		if (getComCount() == getTTLCount()) {
			ids.put(getCurModule(), ClassLib.copyObject(Arrays.asList(idList)));
			if (ids.size() < sourceData.size()) {
				for (String moduleName : sourceData.keySet()) {
					if (!ids.containsKey(moduleName)) {
						nextModule = moduleName;
						break;
					}
				}
			}
		}
		if (!StringLib.isEmpty(nextModule)) {
			curModule = nextModule;
			idList = new Long[getSourceList().size()];
			curCount = comCount = runCount = 0;
			frameCount = 1;
			flag = true;
		}
		return flag;
	}
}
