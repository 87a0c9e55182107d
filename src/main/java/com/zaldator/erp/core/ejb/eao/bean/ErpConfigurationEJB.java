/*
 * Runs the ERP startup sequence through initErpConfig. It seeds default database rows (decimal
 * places, frozen types, analysis-code and account-group messages, and id-0 rows in the analysis
 * and bsrule tables) and rebuilds the v_aicodeN and v_bsflow_tran views. It reloads many
 * ErpCacheLib caches, then derives in-memory metadata from modules and the data dictionary: option
 * patterns, per-module attribute-set lookups, FK-check rows and virtual UDF-update tables. Shared
 * state lives in CawCache regions such as "patternCache", "erp_fkCheck" and "ddCache", and in
 * cached DdTable and Module objects that are changed in place. Order matters:
 * addFkCheckCacheFromBsFlow and the later iniExtLookupCheck both append rows to the same cached
 * erp_fkCheck table.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawConfig;
import com.zaldator.core.ejb.bean.general.udf.UdfFieldEJB;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AccessControlLocal;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.menu.UdfMenu;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.AttTypeUtil;
import com.zaldator.erp.core.ejb.checker.UdfEditorChecker;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.core.share.interfaces.local.ErpConfigurationLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacMenuUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.erp.core.share.util.UdfUpdateVirUtil;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/ErpConfigurationEJB")
@Local(ErpConfigurationLocal.class)
public class ErpConfigurationEJB implements ErpConfigurationLocal {
	@EJB protected MacSearchLocal search;
	/**
	 * Container-injected CRUD helper that createErpDecimall saves through; createLockDate,
	 * initAICodeLabel and initGroupLabel each build their own local SqlTableCurdEAO under the same
	 * name instead.
	 */
	@EJB protected SqlTableCurdEAO stEAO;
	
	/**
	 * Each step runs in sequence on the calling thread. Most helpers catch and log their own
	 * exceptions, so a failing step does not stop the later ones; insertAI and createAIView do not
	 * catch. When config "caw.ap.skip.sycnDB" converts to true, the AI views and the bsFlow view
	 * are not rebuilt, and the lookup scan runs without creating or filling the data-check table.
	 */
	@Override
	public void initErpConfig()
	{
		// Seeds missing decimal-place rows first, before any cache reload below reads them.
		createErpDecimall();
		initSF();
		ErpCacheLib.reInitGlobalOption(); //重新讀取Option的cahce的值
		ErpCacheLib.reInitGlobalSetting(0);  //重新讀取GlobalSetting的cache的值
		// Loads the interface property files into "erp_interfaces" before the server-initialized
		// hooks run.
		loadErpInterfaces();
		initAICodeLabel();
		// Hook implementations run here, after the option, setting and interface caches above have
		// been reloaded.
		initServerInitialized();
		initGroupLabel();
		createLockDate();
		updateMessCache();
		ErpCacheLib.reInitUserOption(0);
		// The id-0 analysis rows are inserted before the views that select from the analysis
		// tables are created.
		insertAI();
		if(!ConvertLib.toBoolean(CawConfig.getConfig("caw.ap.skip.sycnDB")))
			createAIView();
		ChaccFkUtil.initChaccFK();    //刷新一次Chacc的Lookup FK
		ErpCacheLib.reInitAccPrdSetting(0);
		ErpCacheLib.reInitAccPrd(0);	//重新讀取會計期間的Cache
		if(!ConvertLib.toBoolean(CawConfig.getConfig("caw.ap.skip.sycnDB")))
			processBsFlowView();
		ErpCacheLib.reInitMultiFlowSetting(0);
		// Ensures the id-0 mainbsrule row exists before the bs-rule settings cache is reloaded on
		// the next line.
		initBsRule();
		ErpCacheLib.reInitBsRuleSetting(-1);
		ErpCacheLib.reInitBeShowAICode(0);
		ErpCacheLib.reInitShowAICode();
		ErpCacheLib.reInitAccountInfo(0);
		ErpCacheLib.reInitStatusConf(0);
		ErpCacheLib.reInitMobileApp(0);
		UdfFieldEJB.loadFields(null, null); // the user-defined fields (the attribute types' columns) into the data dictionary
		MacUtil.resetAttType(0L);
		// The attribute-type and module option patterns are built after the UDF fields and
		// attribute types are loaded above.
		loadAttTypeModuleOption();
		loadModuleOption(); // load modules to cache (patternCache, core_allModules)
		addColumnOrderInModule();
		initAttSetModulePattern();
		ErpCacheLib.reInitAttTypeUniquePattern(0L);
		ErpCacheLib.addRelationBaseOnAttType(0L);
		initAttValueTypePattern();
		initGenSettingCache();

		// The customer-mapping menu is dropped when neither the eshop app nor the ecom app is
		// installed.
		if (AppManager.getApp("ce01_eshop") == null && AppManager.getApp("ce01_ecom") == null) {
			MacMenuUtil.removeMenu("coreGenCusMapping");
		}

		// The bonus-point menus are kept if any one of the eshop, poscore or ecom apps is
		// installed.
		if (AppManager.getApp("ce01_eshop") == null && AppManager.getApp("ce01_poscore") == null
				&& AppManager.getApp("ce01_ecom") == null) {
			MacMenuUtil.removeMenu("M18_EBI_BP_REP");
			MacMenuUtil.removeMenu("cusBpAdjust");
			MacMenuUtil.removeMenu("printCusBp");
		}

		// The data-separation menu is removed when no "sepItem" entry exists in the
		// erp_dataSeparation cache.
		if (CawCache.getObject("erp_dataSeparation", "sepItem") == null) {
			MacMenuUtil.removeMenu("coreDataSep");
		}

		ErpCacheLib.reInitBarcodeModule();
		UdfMenu.init();
		// The business-flow FK checks are appended before iniExtLookupCheck, so they come first in
		// the shared erp_fkCheck table.
		addFkCheckCacheFromBsFlow();
		// The argument is true unless the skip-sync flag is set; it decides whether orphan lookup
		// values get recorded.
		iniExtLookupCheck(!ConvertLib.toBoolean(CawConfig.getConfig("caw.ap.skip.sycnDB")));
		restoreAcUdfEditorReportFormat();

		addUdfUpdateTempTable();
	}

  /**
   * Builds a text listing of the navigation menu tree starting at the "root" entry and writes it
   * to standard output.
   */
  private void printSystemMenu() {
    StringBuilder sb = new StringBuilder();

    MenuItemConfig menu = CawGlobal.getNavMenu("root");
    appendMenu(menu, sb);

    System.out.println(sb.toString());
  }

  /**
   * Walks the tree depth first and appends "module : message" only for entries that have a module
   * name. Children are visited even when their parent has no module, and a null entry ends that
   * branch.
   */
  private void appendMenu(MenuItemConfig menu, StringBuilder sb) {
    if (menu == null) {
      return;
    }
    String moduleName = menu.getModule();
    if (!StringLib.isEmpty(moduleName)) {
      sb.append(moduleName +" : "+ CawGlobal.getMess(menu.getMessCode()) +" \n ");
    }
    if (menu.getChildren() != null) {
      for (MenuItemConfig subMenu : menu.getChildren()) {
        appendMenu(subMenu, sb);
      }
    }
  }

	/**
	 * The message EJB is looked up through JNDI on each call; a lookup or update failure is only
	 * logged, so startup continues with the current messages.
	 */
	private void updateMessCache()
	{
		try {
			MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
			messEJB.updateMess();
		} catch (Exception e) {
			CawLog.logException(e);
		}
	}
	
	/**
	 * Two passes over the same instance list. Every hook's contextInitialized finishes before any
	 * afterInitialized runs, so an afterInitialized can rely on all other hooks having started. An
	 * exception in one hook is logged, and the remaining hooks still run.
	 */
	private void initServerInitialized()
	{
		List<ErpServerInitialized> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.core.share.interfaces.ErpServerInitialized", ErpServerInitialized.class, false);
		for(ErpServerInitialized impl : instanceList)
		{
			try
			{
				CawLog.info("start hook " + impl.getClass().getName());
				impl.contextInitialized();
			}
			catch(Exception e)
			{
				CawLog.logException(e);
			}
		}
		for(ErpServerInitialized impl : instanceList)
		{
			try
			{
				impl.afterInitialized();
			}
			catch(Exception e)
			{
				CawLog.logException(e);
			}
		}
	}
	
	private void loadErpInterfaces() {
		URL[] urls = null;
		try {
			urls = ConfigUtil.search(ServerUtil.getCurrentLoader(this), "META-INF/interfaces/", ".properties");
		} catch(IOException e) {
			CawLog.logException(e);
		}
		if(urls != null && urls.length > 0) {
			Map<String, List<URL>> urlMap = new HashMap<>();
			for(URL url : urls) {
				try {
					// The app name is the jar file name up to "_share.": a jar named
					// "ce01_core_share.jar" yields "ce01_core". Jars without that marker are
					// ignored, and an error here skips only this URL.
					String jarPath = ConfigUtil.getJarPath(url.toURI());
					File jarFile = new File(jarPath);
					if(jarFile != null) {
						String jarName = jarFile.getName();
						if(!StringLib.isEmpty(jarName) && jarName.contains("_share.")) {
							String appName = jarName.substring(0, jarName.indexOf("_share."));
							if(!StringLib.isEmpty(appName)) {
								List<URL> urlList = new ArrayList<>();
								if(urlMap.containsKey(appName)) {
									urlList = urlMap.get(appName);
								}
								urlList.add(url);
								urlMap.put(appName, urlList);
							}
						}
					}
				} catch(Exception e) {
					CawLog.error(e.getMessage());
				}
			}
			Map<String, Integer> appMap = new HashMap<>();
			for(String appName : urlMap.keySet()) {
				if(AppManager.getApp(appName) != null) {
					appMap.put(appName, AppManager.getAppOrder(appName));
				}
			}
			// One counter runs across all apps, so keys continue numbering from one app's files
			// into the next, in ascending app order.
			int i=0;
			List<Map.Entry<String, Integer>> appLLC = sortMap(appMap);
			for (Map.Entry<String,Integer> entry : appLLC) {
				List<URL> urlList = urlMap.get(entry.getKey());
				for (URL url : urlList) {
					Properties prop = new Properties();
					try (InputStream in = url.openStream()) {
						// If loading fails, the empty Properties object is still stored under its
						// index.
						prop.load(in);
					} catch(IOException e) {
						CawLog.logException(e);
					}
					CawLog.info("interfaces("+i+") : "+ prop);
					CawCache.putObject("erp_interfaces", i, prop);
					i++;
				}
			}
		}
	}

	/**
	 * Sorts app entries by ascending order value. Collections.sort is stable, so apps with equal
	 * order keep the HashMap's iteration order, which is unspecified.
	 */
	private static List<Map.Entry<String,Integer>> sortMap(Map<String, Integer> appMap) {
		Set<Map.Entry<String, Integer>> mapEntries = appMap.entrySet();
		List<Map.Entry<String, Integer>> result = new LinkedList<>(mapEntries);
		Collections.sort(result, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		return result;
	}
	
	/** 這個Function會在這個開機Updatede時創建decimall的資料, 方便所有動作可以找到相關的decimal ***/
	private void createErpDecimall()
	{
		//開一個List, 看看有些什麼是已經在decimall裡面但卻沒有AMT, TTLQTY和QTYBOM
		Map<String, Integer> deciMap = new HashMap<>();
		// Default decimal places for the base entity 0: AMT gets 2, QTYBOM and TTLQTY get 8. Only
		// types missing from decimall are inserted, so existing settings are never overwritten.
		deciMap.put("AMT", 2);
		deciMap.put("QTYBOM", 8);
		deciMap.put("TTLQTY", 8);
		
		StringBuffer sb = new StringBuffer();
		// The list opens with an empty literal so each key can be appended as ,'KEY' with no
		// first-item case, giving in('','AMT','QTYBOM','TTLQTY') in hash order.
		sb.append("select deciType from decimall where beId = 0 and deciType in(''");
		for(String key : deciMap.keySet())
		{
			sb.append(",'");
			sb.append(key);
			sb.append("'");
		}
		sb.append(")");
		SqlTable info = CawDs.getSqlResult(sb.toString());
		if(info != null)
		{
			// SqlTable rows are 1-based. Removing each found deciType leaves only the types that
			// still need inserting.
			for(int i = 1; i <= info.size(); i++)
			{
				deciMap.remove(info.getString(i, "deciType"));
			}
		}
		if(!deciMap.isEmpty())
		{
			SqlTable deciTable = stEAO.getEmptyTable("decimall");
			for(Entry<String, Integer> entry : deciMap.entrySet())
			{
				int i = deciTable.addRow();
				deciTable.setValue(i, "beId", 0);
				deciTable.setValue(i, "deciType", entry.getKey());
				deciTable.setValue(i, "deciPlace", entry.getValue());
			}
			List<String> fields = ListLib.newList();
			fields.add("beId");
			fields.add("deciType");
			fields.add("deciPlace");
			StUpdateParam param = new StUpdateParam();
			param.setTableName("decimall");
			param.setData(deciTable);
			param.setFields(fields);
			try {
				// A failed save is only logged, and the missing rows will be tried again on the
				// next startup.
				stEAO.save(param);
			} catch (SQLException e) {
				CawLog.logException(e);
			}
		}
	}
	
	/**
	 * Reads the frozen-type definitions (JSON objects keyed by code) from the erp_chkDate cache
	 * and inserts a frozentype row plus a message row for each code not yet in the table. The
	 * frozen-type caches are reloaded afterwards whether or not anything was inserted.
	 */
	private void createLockDate() {
		Map<String, JSONObject> chkDateList = (Map<String, JSONObject>) CawCache.getObject("erp_chkDate", "chkDate");
		Map<String, JSONObject> tempList = new HashMap<>();
		StringBuffer sb = new StringBuffer();
		sb.append("select code from frozentype where code in(''");
		for (String key : chkDateList.keySet()) {
			sb.append(",'");
      // Single quotes in a key are doubled so the key stays a valid SQL string literal.
      sb.append(key.replace("'", "''"));
			sb.append("'");
			tempList.put(key, chkDateList.get(key));
		}
		sb.append(")");
		SqlTable info = CawDs.getSqlResult(sb.toString());
		if (info != null) {
			for (int i = 1; i <= info.size(); i++) {
				tempList.remove(info.getString(i, "code"));
			}
		}
		if (!tempList.isEmpty()) {
			SqlTableCurdEAO stEAO = new SqlTableCurdEAO();

SqlTable myMess = stEAO.getEmptyTable("mymess");
SqlTable frozenTypeTable = stEAO.getEmptyTable("frozentype");
      for (String key : tempList.keySet()) {
		// The message code combines a fixed prefix with the JSON "name", e.g. name "X" gives
		// "ce01_core.frozenType_X"; the three language texts come from the definition's "mess"
		// code.
		String code = "ce01_core.frozenType_" + tempList.get(key).getString("name");
		String en = CawGlobal.getMess("en", tempList.get(key).getString("mess"));
		String zh_TW = CawGlobal.getMess("zh-TW", tempList.get(key).getString("mess"));
		String zh_CN = CawGlobal.getMess("zh-CN", tempList.get(key).getString("mess"));
        // Builds the i18n JSON by plain concatenation with keys desc_en, desc_zh-CN and
        // desc_zh-TW; the message texts are inserted as they are.
        String i18nField = "{\"desc_en\": \"" + en + "\", \"desc_zh-CN\": \"" + zh_CN + "\", \"desc_zh-TW\": \"" + zh_TW + "\"}";

        // The table is cleared for each code, so each frozen type is saved in its own save call
        // with a single row.
        frozenTypeTable.clear();
        int i = frozenTypeTable.addRow();
        frozenTypeTable.setValue(i, "code", tempList.get(key).getString("name"));
        frozenTypeTable.setValue(i, "desc", en);
        frozenTypeTable.setValue(i, "i18nField", i18nField);
        frozenTypeTable.setValue(i, "updType", tempList.get(key).getString("updateType"));
        frozenTypeTable.setValue(i, "sysUse", 1);
        List<String> fields = ListLib.newList();
        fields.add("code");
        fields.add("desc");
        fields.add("i18nField");
        fields.add("updType");
        fields.add("sysUse");
        StUpdateParam param = new StUpdateParam();
        param.setTableName("frozentype");
        param.setData(frozenTypeTable);
        param.setFields(fields);
        // The id stays 0 when the save throws, so no message row is added for a frozen type that
        // was not stored.
        Long id = 0l;
        try {
          id = stEAO.save(param);
        } catch (SQLException e) {
          CawLog.logException(e);
        }

        if (id != 0) {
          // New rows are appended at the end of a 1-based table, so size() is the index of the row
          // just added.
          myMess.addRow();
          myMess.setValue(myMess.size(), "code", code);
          myMess.setValue(myMess.size(), "en", en);
          myMess.setValue(myMess.size(), "zh-TW", zh_TW);
          myMess.setValue(myMess.size(), "zh-CN", zh_CN);
        }
			}
			// All message rows collected in the loop are saved together in one call.
			if(myMess.size() > 0) {
				StUpdateParam param = new StUpdateParam();
				param.setTableName("mymess");
				param.setData(myMess);
				try {
					stEAO.save(param);
				} catch (SQLException e) {
					CawLog.logException(e);
				}
			}
		}
		ErpCacheLib.reInitForzenType();
		ErpCacheLib.reInitForzenDate(0);
		ErpCacheLib.reInitForzenSetting(0);
	}
	
	/**
	 * For n from 1 to ErpStaticVar.AICode.numAICode, checks the mymess codes ce01_core.AIn and
	 * ce01_core.dummyAIn and inserts any that are missing. Both forms get the same label: for n =
	 * 3 the English is "Analysis Code 3", zh-TW "分析編號 3", zh-CN "分析编号 3". Existing messages are
	 * left untouched.
	 */
	private void initAICodeLabel() {
		SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
		Map<String, String> attrMap = new HashMap<>();
		StringBuffer sb = new StringBuffer();
		sb.append("select code from mymess where code in(''");
		int count=1;
		while (count <= ErpStaticVar.AICode.numAICode) {
			sb.append(",'");
			sb.append("ce01_core.AI" + count);
			sb.append("'");
			attrMap.put("ce01_core.AI" + count, "Analysis Code "+count);
			count++;
		}
		count=1;
		while (count <= ErpStaticVar.AICode.numAICode) {
			sb.append(",'");
			sb.append("ce01_core.dummyAI" + count);
			sb.append("'");
			attrMap.put("ce01_core.dummyAI" + count, "Analysis Code "+count);
			count++;
		}
		sb.append(")");
		SqlTable info = CawDs.getSqlResult(sb.toString());
		if (info != null && info.size() > 0) {
			for (int i = 1; i <= info.size(); i++) {
				attrMap.remove(info.getString(i, "code"));
			}
		}
		if (!attrMap.isEmpty()) {
			SqlTable myMess = stEAO.getEmptyTable("mymess");
			for (Entry<String, String> entry : attrMap.entrySet()) {
				int i = myMess.addRow();
				myMess.setValue(i, "code", entry.getKey());
				myMess.setValue(i, "sysUse", false);
				myMess.setValue(i, "en", entry.getValue());
				myMess.setValue(i, "zh-TW", entry.getValue().replace("Analysis Code","分析編號"));
				myMess.setValue(i, "zh-CN", entry.getValue().replace("Analysis Code","分析编号"));
			}
			StUpdateParam param = new StUpdateParam();
			param.setTableName("mymess");
			param.setData(myMess);
			try {
				stEAO.save(param);
			} catch (SQLException e) {
				CawLog.logException(e);
			}
		}
	}
	/**
	 * Same pattern as initAICodeLabel for the fixed codes ce01_core.accGp1 to accGp10. The Chinese
	 * text is made by replacing the English prefix: "Account Group 4" becomes "賬戶組別 4" in zh-TW
	 * and "科目组别 4" in zh-CN. A failed save is only logged.
	 */
	private void initGroupLabel() {
		SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
		Map<String, String> attrMap = new HashMap<>();
		StringBuffer sb = new StringBuffer();
		sb.append("select code from mymess where code in(''");
		int count=1;
		while (count <= 10) {
			sb.append(",'");
			sb.append("ce01_core.accGp" + count + "'");
			attrMap.put("ce01_core.accGp" + count, "Account Group " + count);
			count++;
		}
		sb.append(")");
		SqlTable info = CawDs.getSqlResult(sb.toString());
		if (info != null && info.size() > 0) {
			for (int i = 1; i <= info.size(); i++) {
				attrMap.remove(info.getString(i, "code"));
			}
		}
		if (!attrMap.isEmpty()) {
			SqlTable myMess = stEAO.getEmptyTable("mymess");
			for (Entry<String, String> entry : attrMap.entrySet()) {
				int i = myMess.addRow();
				myMess.setValue(i, "code", entry.getKey());
				myMess.setValue(i, "sysUse", false);
				myMess.setValue(i, "en", entry.getValue());
				if (entry.getKey().startsWith("ce01_core.accGp")) {
					myMess.setValue(i, "zh-TW", entry.getValue().replace("Account Group", "賬戶組別"));
					myMess.setValue(i, "zh-CN", entry.getValue().replace("Account Group", "科目组别"));
				}
			}
			StUpdateParam param = new StUpdateParam();
			param.setTableName("mymess");
			param.setData(myMess);
			try {
				stEAO.save(param);
			} catch (SQLException e) {
				CawLog.logException(e);
			}
		}
	}
	
	/**
	 * Sends one semicolon-separated batch that inserts an id-0 row into each analysis table only
	 * when none exists, so rerunning it at every startup adds nothing. For i = 2 the statement
	 * reads from analy2 and selects the constant 2, which EXISTS ignores.
	 */
	private void insertAI()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i <= ErpStaticVar.AICode.numAICode; i++)
		{
			sb.append("insert into analy"+i+" (id) select 0 from dual where not exists(select "+i+" from analy"+i+" a where a.id = 0)");
			sb.append(";");
		}
		CawDs.getSqlResult(sb.toString());
	}
	
	/**
	 * Runs only when the ce01_ac app is absent. Looks up which v_aicode1..N views already exist in
	 * the configured schema through information_schema.VIEWS and creates only the missing ones.
	 * Each view exposes id, code and desc of analyN plus the constant N as aiCode.
	 */
	private void createAIView()
	{
		if(AppManager.getApp("ce01_ac") == null)
		{
			Map<String, Integer> aiCodeString = new HashMap<String, Integer>();
			for(int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
				aiCodeString.put("v_aicode"+ i, i);
			}
			String dbName = CawLib.getConfig("caw.database.dbname"); //獲取db名稱
			String viewNames = "";
			for(int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
				// Builds the quoted name list, e.g. for N = 3: 'v_aicode1', 'v_aicode2',
				// 'v_aicode3'.
				viewNames += (StringLib.isEmpty(viewNames) ? "'v_aicode"+ i+"'" : ", 'v_aicode"+ i+"'");
			}
			SqlTable isViewExists = CawDs.getSqlResult("select * from information_schema.VIEWS where TABLE_NAME in ("+viewNames+")"
					  + " AND TABLE_SCHEMA = '"+dbName+"'");
			for(int i = 1; i <= isViewExists.size(); i++) {
				aiCodeString.remove(isViewExists.getString(i, "TABLE_NAME"));
			}
			for(Entry<String, Integer> entry : aiCodeString.entrySet()) {
				// Any table with the view's name is dropped first, so that it cannot block the
				// CREATE OR REPLACE VIEW.
				String sql = "drop table if exists "+entry.getKey()+"; CREATE OR REPLACE VIEW "+entry.getKey()+" as SELECT a.id, a.code, a.desc , "+entry.getValue()+" as aiCode  FROM analy"+entry.getValue()+" a";
				CawDs.getSqlResult(sql);
			}
		}
	}
	
	/**
	 * Rebuilds v_bsflow_tran as a UNION ALL over the main table of each business-flow module that
	 * uses BE and has a data-dictionary table. Every branch yields module, id, code and tDate; a
	 * missing column is filled with 0, an empty string or 1900-01-01, so all branches keep the
	 * same four columns.
	 */
	private void processBsFlowView()
	{
		Set<String> moduleSet = ErpXmlCache.getInstance().getCacheKeySet("erp_bsFlow");
		StringBuilder sb = new StringBuilder();
		sb.append("drop table if exists v_bsflow_tran;");
		sb.append("CREATE OR REPLACE view v_bsflow_tran");
		sb.append(" as ");
		int count = 0;
		for(String moduleName : moduleSet)
		{
			Module module = CawGlobal.getModule(moduleName);
			if(module != null && module.isUseBe() && CawGlobal.getDDTable(module.getMainTable()) != null)
			{
				DdTable ddTable = CawGlobal.getDDTable(module.getMainTable());
				// The counter keeps "union all" out of the first branch.
				if(count != 0)
					sb.append(" union all ");
				sb.append(" select '"+moduleName+"' as module,");
				if(ddTable.getColumn().get("id") != null)
					sb.append(" id, ");
				else
					sb.append(" 0 as id, ");
				if(ddTable.getColumn().get("code") != null)
					sb.append(" code, ");
				else
					sb.append(" '' as code, ");
				if(ddTable.getColumn().get("tDate") != null)
					sb.append(" tDate ");
				else
					sb.append(" CAST('19000101' AS DATE) as tDate ");
				sb.append(" from ");
				sb.append(module.getMainTable());
				count++;
			}
		}
		// When no module qualifies, no statement runs and the existing view is left as it is.
		if(count>0) {
			try {
				CawDs.runUpdate(sb.toString());
			}catch(Exception e) {
				CawLog.error(e.getMessage());
			}
		}

	}
	
	/**
	 * Looks up this installation's sftable row by CawLib.getCawId(). If the row exists, its sf
	 * value goes to SFUtil.decryptByPublicKey; if the query returns no rows, a row holding only
	 * the code is inserted. Any failure is logged.
	 */
	private void initSF() {
		try {
			SqlTable info = CawDs.getSqlResult("select sf from sftable where code ='"+CawLib.getCawId()+"'");
			if( info!=null && info.size() > 0) {
				SFUtil.decryptByPublicKey(info.getValueStr(1, "sf"), true);
			}

			else if( info!=null && info.size() == 0) {
				CawDs.runUpdate("insert into sftable(code) values('"+CawLib.getCawId()+"')");
			}
		}catch (Exception e) {
			CawLog.error(e);
		}
	}
	
	/**
	 * Appends one option per attribute-type module that resolves to a Module, using the module's
	 * message as label and its name as value. The pattern is then stored back into patternCache
	 * under core_attTypeModules.
	 */
	private void loadAttTypeModuleOption() {
		List<String> moduleNames = UdfAttributeUtil.getUDFAttModules();
        OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("core_attTypeModules");
        for(String moduleName : moduleNames){
			 Module m = CawGlobal.getModule(moduleName);
			 if(m != null)
			 {
				 OptionItem opt = new OptionItem();
				 opt.setLabel(m.getMess());
				 opt.setValue(m.getName());
				 pattern.getItems().add(opt);
			 }
		}
        CawCache.putObject("patternCache", "core_attTypeModules", pattern);
	}
	
	/**
	 * Every module that has a param map gets an option in core_allModules. Modules whose params
	 * contain the key "useDoctype" also get one in core_doctypetModules; only the key's presence
	 * is checked. Separate OptionItem objects are used for the two patterns, and both are stored
	 * back into patternCache.
	 */
	private void loadModuleOption() {
		List<String> moduleNames = MacUtil.getModuleList();
        OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("core_allModules");
        OptionsPattern pattern2 = (OptionsPattern) CawGlobal.getPattern("core_doctypetModules");
        for(String moduleName : moduleNames){
        	Module m = CawGlobal.getModule(moduleName);
        	if(m != null && m.getParam() != null)
        	{
        		OptionItem opt = new OptionItem();
        		opt.setLabel(m.getMess());
        		opt.setValue(m.getName());
        		pattern.getItems().add(opt);
        		
        		if(m.getParam().containsKey("useDoctype"))
        		{
        			OptionItem opt2 = new OptionItem();
        			opt2.setLabel(m.getMess());
        			opt2.setValue(m.getName());
        			pattern2.getItems().add(opt2);
        		}
        	}
		}
        CawCache.putObject("patternCache", "core_allModules", pattern);
        CawCache.putObject("patternCache", "core_doctypetModules", pattern2);
	}
	
	/**
	 * For each attribute-type module, creates a search info named attSet_<module> by copying the
	 * cached "attSet" one and binding appModule = <module>, then registers a lookup pattern of the
	 * same name. It then points the udfATattSetId column of the module's main table at that
	 * lookup, so attribute-set lookups show only the module's own sets.
	 */
	private void initAttSetModulePattern()
	{
		List<String> moduleNames = UdfAttributeUtil.getUDFAttModules();
		StSearchInfo attSetInfo = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, "attSet");
		if(attSetInfo!=null) {
			for(String moduleName : moduleNames){
				if(!StringLib.isEmpty(moduleName) && CawGlobal.getModule(moduleName) != null)
				{
					String patternName = "attSet_"+moduleName;
					// The search info is copied so that the shared "attSet" entry keeps its own
					// name and bind conditions.
					StSearchInfo ssInfo = ClassLib.copyObject(attSetInfo);
					if(ssInfo!=null) {
						ssInfo.setName(patternName);
						ssInfo.setSupportUdfCond(false);
						ssInfo.getBindConds().add(MacUtil.simpleCond("appModule", "=", moduleName));
						ssInfo.resetInit();
						CawCache.putObject(StSearchInfo.CACHE_KEY, patternName, ssInfo);

						// add one attSet_{moduleName} lookup in patternCache
						LookupPattern pattern = new LookupPattern();
						pattern.setCode(patternName);
						pattern.setType("lookup");
						CawCache.putObject("patternCache", patternName, pattern);
					}
					LookupPattern patternObj = (LookupPattern) CawCache.getObject("patternCache", patternName);
					if(patternObj!=null) {
						// override the udfATattSetId's defPattern above pattern
						Module m = CawGlobal.getModule(moduleName);
						if(m!=null) {
							String mainTableName = m.getMainTable();
							DdTable ddTable = CawGlobal.getDDTable(mainTableName);
							if(ddTable!=null) {
								String columnName = "udfATattSetId";
								if(ddTable.getColumn().containsKey(columnName)) {
									// The column is replaced by a modified copy rather than edited
									// in place, so the original DdColumn object is not changed.
									DdColumn ddc = ddTable.getColumn().get(columnName);
									DdColumn newDdc = ClassLib.copyObject(ddc);
									if(newDdc!=null) {
										newDdc.setDefPattern(patternName);
									}
									ddTable.getColumn().put(columnName, newDdc);
								}
							}

							StInfo moduleStInfo = (StInfo) CawCache.getObject(StInfo.CACHE_KEY, moduleName);
							if(moduleStInfo!=null) {
								// Resetting the module's search info makes it initialise again
								// with the updated column pattern.
								moduleStInfo.resetInit();
							}
						}
					}					
				}				
			}
		}
	}
	
	/**
	 * Inserts the id-0 mainbsrule row only when it is absent, so the call adds nothing on repeated
	 * startups; errors are logged by message only.
	 */
	private static void initBsRule()
	{
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("insert into mainbsrule(id) select 0 from dual where not exists(select 1 from mainbsrule a where a.id = 0);");
			CawDs.runUpdate(sb.toString());
		}catch(Exception e){
			CawLog.error(e.getMessage());
		}
	}

	/**
	 * For each cached module whose params contain the key "allowAttSet" and whose main table has
	 * both an MdTable and a udfATattSetId column in the data dictionary, appends that column to
	 * the column order list once. The contains check prevents duplicates on repeated calls.
	 */
	private void addColumnOrderInModule()
	{
		List<String> moduleList = CawCache.getCache("moduleCache").getKeys();
		if(moduleList != null)
		{
			for(String moduleName : moduleList)
			{
				Module m = CawGlobal.getModule(moduleName);
				if(m != null && m.getParam() != null)
				{
					if(m.getParam().containsKey("allowAttSet")
							  && ConvertLib.toBoolean(m.getParam().containsKey("allowAttSet"))
							  && m.getTable() != null && m.getTable().get(m.getMainTable()) != null)
					{
						MdTable mTable = m.getTable().get(m.getMainTable());
						if(mTable != null)
						{
							DdTable dTable = CawGlobal.getDDTable(m.getMainTable());
							if(dTable != null)
							{
								if(dTable.getColumn().containsKey("udfATattSetId")
										  && !mTable.getColumnOrderList().contains("udfATattSetId"))
								{
									mTable.getColumnOrderList().add("udfATattSetId");
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void initAttValueTypePattern()
	{
		AttTypeUtil.initAttValueTypePattern("");
	}
	
	/**
	 * Turns on access checking and the role and user whitelists on the access-control objects
	 * returned for coreGenSetting and coreGenSetting2. If the AccessControlEJB lookup fails, the
	 * error is logged and the step is skipped.
	 */
	private void initGenSettingCache()
	{
		AccessControlLocal acEJB = null;
		try
		{
			acEJB = JNDILocator.getInstance().lookupEJB("AccessControlEJB", AccessControlLocal.class);
		}
		catch(Exception e)
		{
			CawLog.logException(e);
		}
		if(acEJB != null)
		{
			AccessControl ac = acEJB.getAccessControl("coreGenSetting");
			if(ac != null)
			{
				ac.setUseAccess(true);
				ac.setUseWhiteListRole(true);
				ac.setUseWhiteListUser(true);
			}
			ac = acEJB.getAccessControl("coreGenSetting2");
			if(ac != null)
			{
				ac.setUseAccess(true);
				ac.setUseWhiteListRole(true);
				ac.setUseWhiteListUser(true);
			}
		}
	}
	
	/**
	 * Appends FK-check rows built from business flows to the cached erp_fkCheck table, starting
	 * from an empty table when none is cached. A row is added for a module whose flow has a skip
	 * module, for each source type marked checkFK, when both modules have a mainFooter table and
	 * both footers carry the linking column.
	 */
	private void addFkCheckCacheFromBsFlow()
	{
		Object checkObj = CawCache.getObject("erp_fkCheck", "erp_fkCheck");
		SqlTable fkCheck = null;
		if(checkObj != null)
			fkCheck = (SqlTable)checkObj;
		if(fkCheck == null)
			fkCheck = MacUtil.genEmptyFkCheck();
		Set<String> moduleSet = ErpXmlCache.getInstance().getCacheKeySet("erp_bsFlow");
		if(moduleSet != null)
		{
			BsFlow flow;
			Set<String> chkModuleSet = new HashSet<>();
			for(String moduleName : moduleSet)
			{
				flow = BsFlowCoreUtil.getBsFlow(moduleName);
				if(ConvertLib.toString(flow.getSkipModule()).isEmpty()) continue; //代表無需檢查
				chkModuleSet.clear();
				Module module = CawGlobal.getModule(moduleName);
				if(module==null || !module.getParam().containsKey("mainFooter")) continue;
				for(String sourceType : flow.getSourceTypeList().keySet())
				{
					if(! flow.getSourceTypeList().get(sourceType).isCheckFK()) continue; // if do no FK check here use continue
					String chkModule = flow.getSourceTypeList().get(sourceType).getModule();
					if(chkModuleSet.contains(chkModule) || flow.getSkipModule().equals(chkModule)) continue;
					Module sourceModule = CawGlobal.getModule(chkModule);
					if(sourceModule==null || !sourceModule.getParam().containsKey("mainFooter")) continue;
					DdTable srcTable = CawGlobal.getDDTable(sourceModule.getParam().get("mainFooter"));
					DdTable refTable = CawGlobal.getDDTable(module.getParam().get("mainFooter"));
					if(srcTable == null || refTable == null) continue;
					// The linking column is the skip module plus "Id". If the skip module is "pro"
					// and the source is module A feeding module B, the checkId is "A_B_pro" and
					// chkKeyCol is "hId;proId;lot". refKeyCol becomes "sourceId;pproId;sourceLot"
					// when B's footer has pproId.
					String chkField = flow.getSkipModule()+"Id";
					String refField = chkField;
					if(!srcTable.getColumn().containsKey(chkField)) continue;
					// proId 在 refTable 有 pproId 時改用 pproId
					if(refField.equals("proId") && refTable.getColumn().containsKey("p"+refField))
						refField = "pproId";
					else if(!refTable.getColumn().containsKey(refField)) continue;
					String addCond = "";

					// Only the oldso-to-po link adds a condition restricting references to rows
					// with multiFlowSrcId = 0.
					if("oldso".equals(chkModule) && "po".equals(moduleName))
						addCond = " and c.multiFlowSrcId = 0";
					int rec = fkCheck.addRow();
					fkCheck.setBoolean(rec, "chkUsed", true);
					fkCheck.setString(rec, "checkId", chkModule + "_" + moduleName + "_" + flow.getSkipModule());
					fkCheck.setString(rec, "srcTable", sourceModule.getParam().get("mainFooter"));
					fkCheck.setString(rec, "refTable", module.getParam().get("mainFooter")); 
					fkCheck.setString(rec, "chkKeyCol", "hId;"+chkField+";lot");
					fkCheck.setString(rec, "refKeyCol", "sourceId;"+refField+";sourceLot");
					List<BrowseItem> bsItems = new ArrayList<>();
					bsItems = MacUtil.getFkCheckDefaultBrowseItems();
					fkCheck.setString(rec, "refKeyColShowConfig", MacJSONUtil.objectToJson(bsItems));
					fkCheck.setString(rec, "keyField", "sourceId"); //原單據的ID field
					fkCheck.setString(rec, "chkField", "hId"); //chk Module的的HId
					fkCheck.setString(rec, "refField", "hId");
					fkCheck.setString(rec, "chkCond", "");
					// References count only for the source types the flow defines between the two
					// modules.
					fkCheck.setString(rec, "refCond", "b.sourceType in ("+ BsFlowCoreUtil.getBsFlowSourceType(moduleName, chkModule) +")"+ addCond);
					fkCheck.setString(rec, "refMainTable", module.getMainTable());
					fkCheck.setString(rec, "refMainKeyCol", "code");
					fkCheck.setString(rec, "refMainField","id");
					fkCheck.setString(rec, "refMainCond","");
				}
			}
			// The table is written back once after all modules, even when no rows were added.
			CawCache.putObject("erp_fkCheck", "erp_fkCheck", fkCheck);
		}
	}
	
	/**
	 * Scans every data-dictionary table of ce01_core modules, except names with the listed
	 * suffixes or in the listed sets, for integer lookup columns governed by an access module.
	 * Each qualifying column is flagged extLookupCheck, gets an FK-check row unless the lookup's
	 * access field is hId, and, when the check table exists, has its orphan values recorded.
	 */
	private void iniExtLookupCheck(boolean validData)
	{
		boolean status = validData;
		// Validation runs only if the data-check table is created here; when creation throws,
		// status stays false and no orphan rows are written.
		if(validData) status = createValidTable();
		
		List<String> tables = CawCache.getCache("ddCache").getKeys();	//get all tables in ddCache
		if(tables != null && tables.size() > 0)
		{
			for(String tableName : tables) {
				if(tableName.endsWith("_white") || tableName.endsWith("_black") || tableName.endsWith("_b") || tableName.endsWith("_v")
						|| MacUtil.isIn(tableName, new String[]{"prodcostecdft", "prodcostecdnt", "prodcostecdt"})
						|| MacUtil.isIn(tableName, new String[]{"t", "gpt", "extgpt", "cashset"})) continue; //不包含這些TABLE
				String moduleName = EntityLib.getTableModule(tableName); //module由table來
				if(!MacUtil.matchAppModule(moduleName, "ce01_core")) continue;
				String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
				DdTable dTable = CawGlobal.getDDTable(tableName);
				if(dTable != null && !dTable.isVirtual())
				{
					String columnNames = "";
					Collection<DdColumn> cols = dTable.getColumn().values();
					for(DdColumn col : cols) {
						// Candidate columns are non-UDF, marked checkLookupVal and not skipAccess.
						// Their default pattern must have an access module, their type must be
						// bigint or int_unsigned, and they must not be in the listed name sets or
						// already declared as an FK.
						if(!col.isUdf() && col.isCheckLookupVal() && !col.isSkipAccess()) {
							StSearchInfo ssinfo = CawGlobal.getSearchInfo(col.getDefPattern());
							if((ssinfo != null && !StringLib.isEmpty(ssinfo.getAccessModule()))
									  && !"erp_import_id".equals(col.getDefPattern())
									  //keyname的TYPE是整数而且给AccessModule管理
									  && ("bigint".equals(col.getType())
									  || "int_unsigned".equals(col.getType())) 
									  //不是这些keyName
									  && !MacUtil.isIn(col.getName(), new String[]{"id", "hId", "beId", "createUid", "lastModifyUid",
									  "lastApproveUid", "expiredUid", "modifyUid"})
									  //不是这些keyName
									  && !MacUtil.isIn(col.getName(), new String[]{"mjobId", "jobId", "spjobId",
									  "mproId", "pproId", "jobProId", "proId", "unitId",
									  "sourceProId", "sourceCliId"})
									  && !dTable.isFkColumn(col.getName()))
							{
								String exCheck = col.getParam("extLookupCheck");
								// An extLookupCheck param blocks the column only when it converts
								// to false. Setting the flag marks the column as processed, so it
								// is not added again if the same column object is seen later.
								if ((exCheck == null || ConvertLib.toBoolean(exCheck)) && !col.isExtLookupCheck()) {
									columnNames += (col.getName()+";");
									col.setExtLookupCheck(true);
									// The referenced table is the table of the StInfo named by the
									// lookup's source search info.
									String refTable = CawGlobal.getStInfo(ssinfo.getSrcSt()).getTable(); //connect to master table
									if(!"hId".equals(ssinfo.getAccessField())) {
										addFk(ssinfo.getAccessModule(), refTable, moduleName, mainTableName, tableName, col);
									}
									// finish the search FK and start checking data:
									if(status) {
										validData(tableName, col, refTable);
									}
								}
							}
						}
					}
					if(status && !StringLib.isEmpty(columnNames)) {
						CawLog.info("tableName ("+tableName+") : "+columnNames);
					}
				}
			}
		}
	}
	
	/**
	 * Adds one FK-check row saying that values in a column of chkTable reference ids in srcTable,
	 * and writes the updated table back to the erp_fkCheck cache on each call. For source module
	 * M1, checked module M2 and column fooId, the checkId is "M1_M2_fooId".
	 */
	private void addFk(String srcModule, String srcTable, String chkModule, String chkMainTable, String chkTable, DdColumn col) {
		Object checkObj = CawCache.getObject("erp_fkCheck", "erp_fkCheck");
		SqlTable fkCheck = null;
		if(checkObj != null)
			fkCheck = (SqlTable)checkObj;
		if(fkCheck == null)
			fkCheck = MacUtil.genEmptyFkCheck();
		// The main table is shown by its code column when the dictionary has one, otherwise by id.
		String refKey = "code";
		DdTable mdTable = CawGlobal.getDDTable(chkMainTable);
		if(mdTable == null || !mdTable.getColumn().containsKey(refKey))
			refKey = "id";

		List<BrowseItem> bsItems = new ArrayList<BrowseItem>();

		bsItems.add(new BrowseItem(col.getName(), "cawLookup", col.getMess(), col.getDefPattern(), 100));

		int rec = fkCheck.addRow();
		fkCheck.setBoolean(rec, "chkUsed", true);
		fkCheck.setString(rec, "checkId", srcModule+"_"+chkModule+"_"+col.getName());

		fkCheck.setString(rec, "srcTable", srcTable);
		fkCheck.setString(rec, "refTable", chkTable);
		fkCheck.setString(rec, "chkKeyCol", "id");
		fkCheck.setString(rec, "refKeyCol", col.getName());
		fkCheck.setString(rec, "refKeyColShowConfig", MacJSONUtil.objectToJson(bsItems));
		fkCheck.setString(rec, "keyField", col.getName());
		fkCheck.setString(rec, "chkField", "id");
		// A column on the main table links through its own id; on another table of the module it
		// links through hId to the header.
		fkCheck.setString(rec, "refField", chkMainTable.equals(chkTable) ? "id" : "hId");
		fkCheck.setString(rec, "chkCond", "");
		fkCheck.setString(rec, "refCond", " b."+col.getName() + " != 0 "); //如果CheckField == 0 不需要Link
		fkCheck.setString(rec, "refMainTable", chkMainTable);
		fkCheck.setString(rec, "refMainKeyCol", refKey);
		fkCheck.setString(rec, "refMainField", "id");
		fkCheck.setString(rec, "refMainCond", "");

		CawCache.putObject("erp_fkCheck", "erp_fkCheck", fkCheck);
	}
	
	// This function creates table datacheck_204477 to store the data check between tables
	private boolean createValidTable() {
		// Creates the empty table datacheck_204477 with the column layout of the select from
		// v_columnlist; "where 1 = 2" copies the structure without rows. Any exception is
		// swallowed and false is returned, which turns off row validation in iniExtLookupCheck.
		boolean status=false;
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(" create table datacheck_204477 ");
			sb.append(" as ");
			sb.append(" select tableName, columnName, tableName refTable, id tableId, id refId");
			sb.append(" from v_columnlist");
			sb.append(" where 1 = 2");
			CawDs.runUpdate(sb.toString());
			status = true;
		}catch(Exception e) {
		}
		return status;
	}

	// copy the rows with missing lookup targets from table to datacheck_204477
	private void validData(String tableName, DdColumn col, String refTable) {
		// Inserts one row per orphan: the table, column and referenced-table names, the row's id,
		// and the column value that has no matching id in refTable. Zero values count as empty and
		// are skipped, and a failing insert is only logged.
		StringBuilder sb = new StringBuilder();
		sb.append(" insert into datacheck_204477");
		sb.append(" select '"+tableName+"'");
		sb.append(" , '"+col.getName()+"'");
		sb.append(" , '"+refTable+"'");
		sb.append(" , a.id , a." + col.getName());
		sb.append(" from "+tableName + " a ");
		sb.append(" where a." + col.getName() + " != 0 ");
		sb.append(" and not exists (select 1 from "+refTable + " b where a." + col.getName() +" = b.id)");

		try {
			CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error(e.getMessage());
		}
	}

	private void addUdfUpdateTempTable() {

		// For each module whose params contain udfUpdateVirRefTables, reads the
		// semicolon-separated names ("t1;t2" gives t1 and t2). Each name with a dictionary table
		// gets a virtual copy registered in ddCache and in the module's table map. The list of
		// names is then stored per module in the erp_udfUpdateVirRefTables cache.
		List<String> moduleNames = MacUtil.getModuleList();
		for(String moduleName : moduleNames){
			Module m = CawGlobal.getModule(moduleName);
			if(m == null)
				continue;
			if(m.getParam().containsKey("udfUpdateVirRefTables")) {
				String[] udfUpdateVirRefTables = ConvertLib.toString(m.getParam().get("udfUpdateVirRefTables")).split(";");
				List<String> temps = ListLib.newList();
				for(int i=0;i<udfUpdateVirRefTables.length;i++) {

					String udfUpdateVirRefName = udfUpdateVirRefTables[i];
					// The name is recorded even when no dictionary table exists for it and no
					// virtual copy is made.
					temps.add(udfUpdateVirRefName);
					// copy virtual table ddt & mdt
					DdTable ddt = CawGlobal.getDDTable(udfUpdateVirRefName);
					if(ddt!=null) {
						DdTable ddt_vir = ClassLib.copyObject(ddt);
						String virTableName = UdfUpdateVirUtil.getUdfUdpateVirTableName(udfUpdateVirRefName);
						ddt_vir.setName(virTableName);
						ddt_vir.setVirtual(true);
						// The display message wraps the original table message together with the
						// ce01_core.udfUpdateTemp message code.
						ddt_vir.setMess("#"+ddt.getMess()+ "# (#ce01_core.udfUpdateTemp#)");
						for(String clunmName : ddt_vir.getColumn().keySet()) {
							DdColumn ddc = ddt_vir.getColumn().get(clunmName);
							CawPattern pattern = CawGlobal.getPattern(ddc.getDefPattern());
							// Lookup columns in the virtual copy are marked skipAccess, which
							// keeps them out of the lookup scan in iniExtLookupCheck.
							if(pattern!=null && pattern instanceof LookupPattern) {
								//make var can't be lookable
								ddc.setSkipAccess(true);
							}
						}

						CawCache.putObject("ddCache", virTableName, ddt_vir);

						MdTable mdt = m.getTable().get(udfUpdateVirRefName);
						if(mdt!=null) {
							MdTable mdt_vir = ClassLib.copyObject(mdt);
							mdt_vir.setName(virTableName);
							// The virtual module table allows no create, update, read, delete,
							// import or export.
							mdt_vir.setCreate(false);
							mdt_vir.setUpdate(false);
							mdt_vir.setRead(false);
							mdt_vir.setDelete(false);
							mdt_vir.setDataImport(false);
							mdt_vir.setDataExport(false);
							m.getTable().put(virTableName,mdt_vir);
						}
					}
				}

				// The cache region is created on first use, so the put below always has a region
				// to write to.
				if (!CawCache.isCacheExist("erp_udfUpdateVirRefTables")){
					CawCache.addSelfPopulatingCache("erp_udfUpdateVirRefTables",
							1000l, 0l, false, new CawCacheEntryFactory());
				}
				CawCache.putObject("erp_udfUpdateVirRefTables", moduleName ,temps);
			}
		}
	}

	// Re-register report format for attribute UDF editors
	private void restoreAcUdfEditorReportFormat() {

		// Reads the non-expired editors of type attribute through the report data source and
		// returns early when there are none. Iterating the SqlTable yields row indexes, and each
		// index is passed along with the whole table to register that editor's report format.
		String sql = "select `code`, editorMess, `desc` from udfeditor where expired = 0 and editorType in ('attribute')";
		SqlTable udfEditor = CawDs.getReportResult(sql);
		if (udfEditor == null || udfEditor.size() == 0) {
			return;
		}
		for (int i : udfEditor) {
			UdfEditorChecker.addUdfEditorReport(udfEditor,i);
		}

	}

}
