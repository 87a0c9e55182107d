/*
 * Keeps a shared static map from UDF module to application package, and builds UDF field
 * definitions from attribute records. addUdfModule fills the map, and the lookup methods read it
 * back in either direction. saveUDFFild asks getUDFField for one field per copy count and posts
 * each one as JSON to the udfField/saveField web service, logging any failure.
 */
package com.zaldator.erp.core.share.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.udf.UdfField;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class UdfAttTemplateUtil {
	
	/**
	 * Keyed by UDF module; a later addUdfModule call with the same key replaces its application
	 * package.
	 */
	public static Map<String, String> udfMap = new HashMap<String, String>();
	
	public static Map<String, String> getUdfMap(){
		return udfMap;
	}
	
	/**
	 * 添加相应的应用包与对应相应的UDF
	 * @param udfModule 
	 * @param appModule
	 */
	public static void addUdfModule(String udfModule, String appModule) {
		udfMap.put(udfModule, appModule);
	}
	
	/**
	 * 根据UDF获取对应的应用包
	 * @param udfModule 
	 * @return appModule
	 */
	public static String getAppModule(String udfModule) {
		// A UDF module that was never registered yields an empty string rather than null.
		String appModule = "";
		if(udfMap.containsKey(udfModule)) {
			appModule = udfMap.get(udfModule);
		}
		return appModule;
	}
	
	public static List<String> getAppList(){
		List<String> appList = ListLib.newList();
		// Duplicates are dropped, so each package appears once, in HashMap iteration order, which
		// is unspecified.
		for(String appModule: udfMap.values()) {
			if(!appList.contains(appModule))
				appList.add(appModule);
		}
		return appList;
	}
	
	public static List<String> getUdfList(String appModule){
		List<String> udfList = ListLib.newList();
		// The result holds every UDF module registered to appModule, or is empty if there are
		// none.
		for(String udfModule: udfMap.keySet()) {
			String curModule = udfMap.get(udfModule);
			if(curModule.equals(appModule)) {
				udfList.add(udfModule);
			}
		}
		return udfList;
	}
	
	/**
	 * Counts down from dupCount, so with 3 the fields ending in C, B, then A are posted. A failed
	 * call is logged and the loop carries on. The result is true if any save failed. Zero or a
	 * negative count makes no call and returns false.
	 */
	public static boolean saveUDFFild(int dupCount, String tableName, SqlTable attTable, int rec) {
		UdfField myField= null;
		HttpResponse response = null;
		boolean saveError = false;
		while(dupCount>0) {
			myField = getUDFField(dupCount, tableName,  attTable, rec);
			
			WsParameter udfSaveParam = WsLib.createWsParam("udfField/saveField", WsType.post);
			udfSaveParam.addQueryParam("udfFieldJson", JSON.toJSONString(myField));
			response = WsLib.callWs(udfSaveParam);
			if (!WsLib.isResponseOK(response)) {
				saveError = true;
				CawLog.error("saveUDFFild Error:"+tableName+"."+myField.getCode());
			}
			dupCount--;
		}
		return saveError;
	}
	
	public static UdfField getUDFField(int count, String tableName, SqlTable attTable, int rec) {
		UdfField myField = new UdfField();
		String suffix = "A";
		// Count 2 gives suffix B, 3 gives C, and any other count, including 1, gives A.
		if(count == 2) {
			suffix = "B";
		}
		else if(count == 3) {
			suffix = "C";
		}
		
		long attId = attTable.getLong(rec, "id");
		String fieldName = attTable.getValueStr(rec, "code");
		String colType = attTable.getString(rec, "colType");
		int textLength = attTable.getInteger(rec, "textLength");
		
		int numPoint = attTable.getInteger(rec, "numPoint");
		int numDecimal = attTable.getInteger(rec, "numDecimal");
		
		// The message code uses the count itself, so count 2 gives "_2" here and "B" on the field
		// code, while count 4 gives "_4" with suffix A.
		String messcode = UdfAttributeUtil.getMessCode(fieldName) + "_" +count;
		
		myField.setTextLength(textLength);
		myField.setColType(colType);
		myField.setColReq(false);
		myField.setCode(MacUtil.getUDFAttFieldName(fieldName) +suffix);
		myField.setI18nField(false);
		myField.setLabelMess(messcode);
		myField.setTableSrc(tableName);
		myField.setUpdated(true);
		myField.setEnableFk(false);
		
		JSONObject obj = new JSONObject();
		obj.put("namespace", "http://www.cloud-at-work.com");
		if("lookup".equals(colType)) {
			// The search type carries the attribute record id, so attId 15 gives
			// core_attValue_attType_15.
			myField.setStSearchType("core_attValue_attType_"+attId);	
			obj.put("tag", "lookupField");
		}
		else if("number".equals(colType)) {
			myField.setNumDecimal(numDecimal);
			myField.setNumPoint(numPoint);			
			obj.put("tag", "inputNum");
		}
		else if("string".equals(colType)) {
			obj.put("tag", "inputText");
		}
		else if("text".equals(colType)) {
			obj.put("tag", "inputTextarea");
		}
		else if("date".equals(colType)) {
			obj.put("tag", "inputDate");
		}
		else if("boolean".equals(colType)) {
			obj.put("tag", "inputCheck");
		}
		else if("image".equals(colType)) {
			obj.put("tag", "imgUpload");
		}
		
		// Any other colType leaves the face option without a tag, while these attributes are added
		// for every type.
		JSONObject attrs = new JSONObject();
		attrs.put("readonly", false);
		attrs.put("markedRequired",false);
		attrs.put("mess-label", messcode);
		obj.put("attributes", attrs);
		
		myField.setFaceOption(obj.toJSONString());
		
		return myField;
	}
}
