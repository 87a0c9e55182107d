/*
 * Defines string constants, each a distinct camel-case key starting with "core" that names one
 * kind of shared setting or data change: options, frozen types and dates, accounting periods, flow
 * and rule settings, status configurations and module switches.
 */
package com.zaldator.erp.core.share.server.cluster;

public class ErpClusterEvent {
	
	/**
	 * Keys are compared as exact strings, so changing any constant's text changes the key that
	 * every user of it sees.
	 */
	public static String CORESF = "coreSF";

	public static String COREGLOBALOPTION = "coreGlobalOption";  //system option

	public static String COREGLOBALSETTING = "coreGlobalSetting";  // systemSetup..

	public static String COREFROZENTYPE = "coreFrozenType";  //frozen type
	
	public static String COREFROZENDATE = "coreFrozenDate";  // frozen date

	public static String COREFROZENSETTING = "coreFrozenSetting";  // frozen setting

	public static String COREUSEROPTION = "coreUserOption";  //user option
	
	public static String COREACCPRDSETTING = "coreAccPrdSetting";

	public static String COREACCPRD = "coreAccPrd";
	
	public static String COREBSFLOWSETTING = "coreBsFlowSetting";
	
	public static String COREMULTIFLOWSETTING = "coreMultiFlowSetting";
	
	/**
	 * This differs from COREMULTIFLOWSETTING only by its "Delete" suffix, which keeps the two keys
	 * apart. CORESTATUSCONFDELETE pairs with CORESTATUSCONF in the same way.
	 */
	public static String COREMULTIFLOWSETTINGDELETE = "coreMultiFlowSettingDelete";
	
	public static String COREBSRULESETTING = "coreBsRuleSetting";  //biz rule
	
	public static String COREBESHOWAICODESETTING = "coreBeShowAICodeSetting";
	
	public static String COREACCOUNTINFO = "coreAccountInfo";  //account setup
	
	public static String CORECREATEATTTYPE = "coreCreateAttType";  //attribute type
	
	public static String COREACCNATURE = "coreAccNature";
	
	public static String CORESTATUSCONF = "coreStatusConf";
	
	public static String CORESTATUSCONFDELETE = "coreStatusConfDelete";
	
	public static String COREMOBILEAPP = "coreMobileApp";
	
	public static String COREBARCODEMODULE = "coreBarcodeModule";

}
