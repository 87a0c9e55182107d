/*
 * Holds the shared constants: "erp_" keys, a websocket path, class names as strings, EJB and slave
 * names, REST paths, and a few numeric and string codes. The nested static classes only group
 * related values. ErpEJB and ErpSLAVE build their names from appName, and ErpRESTFUL builds its
 * paths from ERP. No field has state or behaviour beyond its value.
 */
package com.zaldator.erp.core.share;

/**
 * Every String field here is a compile-time constant, which Java copies into each class that uses
 * it, so after changing a value its users must be rebuilt too.
 */
public class ErpStaticVar {

	/**
	 * Base of every ErpEJB and ErpSLAVE name, each built as appName plus a slash and a name;
	 * changing it changes all of them at once.
	 */
	public static final String appName = "ce01_core";
	/**
	 * Base of the ErpRESTFUL paths, joined with no leading slash: "erp" + "/sf" gives "erp/sf",
	 * unlike the "erp_" prefix of the keys below.
	 */
	public static final String ERP = "erp";
	/**
	 * The keys from here through udfUpdateVirRefTables all begin with "erp_". Some values differ
	 * from their field names, for example jBatchGenSetting holds "erp_batchGenSetting" and fkCheck
	 * holds "erp_fkCheck", so search for the value as well as the field name.
	 */
	public static final String erpInterfaces = "erp_interfaces";
	public static final String erpASaveChk = "erp_aSaveChk";
	public static final String fkCheck = "erp_fkCheck";
	public static final String bsRule = "erp_bsRule";
	public static final String stkMth = "erp_stkMth";
	public static final String chkDate = "erp_chkDate";
	public static final String lockDate = "erp_lockDate";
	public static final String closedSetting = "erp_closedSetting";
	public static final String multiFlow = "erp_multiFlow";
	public static final String barcodeModule = "erp_barcodeModule";
	public static final String dataSeparation = "erp_dataSeparation";
	public static final String ebiExtend = "erp_ebiExtend";
	public static final String jBatchGenSetting = "erp_batchGenSetting";
	public static final String jModuleStatus = "erp_moduleStatus";
	public static final String jBsFlow = "erp_bsFlow";
	public static final String jDualMonView = "erp_dualMonView";
	public static final String globalSetting = "erp_globalSetting";
	public static final String beGlobalSetting = "erp_beGlobalSetting";
	public static final String frozenType = "erp_frozenType";
	public static final String frozenDate = "erp_frozenDate";
	public static final String frozenSetting = "erp_frozenSetting";
	public static final String userOption = "erp_userOption";
	public static final String accPrdSetting = "erp_accPrdSetting";
	public static final String accPrd = "erp_accPrd";
	public static final String bsFlowSetting = "erp_bsFlowSetting";
	public static final String multiFlowSetting = "erp_multiFlowSetting";
	public static final String bsRuleSetting = "erp_bsRuleSetting";
	public static final String beShowAICode = "erp_beShowAICode";
	public static final String showAICode = "erp_showAICode";
	public static final String accountInfo = "erp_accountInfo";
	public static final String moduleStatusConf = "erp_moduleStatusConf";
	public static final String moduleStatusKey = "erp_moduleStatusKey";
	public static final String moduleStatusRef = "erp_moduleStatusRef";
	public static final String mobileApp = "erp_mobileApp";
	public static final String chaccfk = "erp_chaccfk";
	public static final String udfUpdateVirRefTables = "erp_udfUpdateVirRefTables";
	/**
	 * A path starting with a slash and not built from ERP, so it does not follow the "erp/..."
	 * form of ErpRESTFUL.
	 */
	public static final String dualMonViewSocket = "/websocket/dualMonView";

	/**
	 * Fully qualified type names held as plain strings; renaming or moving those types does not
	 * update these values, so they must be edited by hand.
	 */
	public static class Interfaces {
		public static final String UpdateFrozenDate = "com.zaldator.erp.core.share.interfaces.UpdateFrozenDate";
		public static final String ErpServerInitialized = "com.zaldator.erp.core.share.interfaces.ErpServerInitialized";
		public static final String GenerateRecord = "com.zaldator.erp.core.share.interfaces.GenerateRecord";
		public static final String SpecBsRuleItem = "com.zaldator.erp.core.share.interfaces.SpecBsRuleItem";
	    public static final String ASaveChkHandler = "com.zaldator.erp.core.share.interfaces.ASaveChkHandler";
		public static final String OnlinePaymentHandler = "com.zaldator.erp.core.share.interfaces.OnlinePaymentHandler";
		public static final String GenerateBsFlowRecord = "com.zaldator.erp.core.share.interfaces.GenerateBsFlowRecord";
	}
	

	/**
	 * Each name is appName, a slash and a suffix, so "ce01_core" gives "ce01_core/SFEJB". Some
	 * suffixes differ from the field name: SearchEJB gives "ce01_core/MacSearchEJB" and
	 * FrozenConfEJB gives "ce01_core/FrozenPeriodEJB".
	 */
	public static class ErpEJB {
		public static final String SFEJB = appName + "/SFEJB";
		public static final String SearchEJB = appName + "/MacSearchEJB";
		public static final String QueryEJB = appName + "/QueryEJB";
		public static final String ProEJB = appName + "/ProEJB";
		public static final String MultiFlowEJB = appName + "/MultiFlowEJB";
		public static final String FrozenConfEJB = appName + "/FrozenPeriodEJB";
		public static final String BonusEJB = appName + "/BonusEJB";
		public static final String BsRuleEJB = appName + "/BsRuleEJB";
		public static final String ErpConfigurationEJB = appName
				+ "/ErpConfigurationEJB";
		public static final String RemEJB =  appName + "/RemEJB";
		 public static final String GeneratedRecordEJB = appName + "/GeneratedRecordEJB";
		 public static final String AccountTreeEJB = appName + "/AccountTreeEJB";
		 public static final String ClosedSettingEJB = appName + "/ClosedSettingEJB";
		 public static final String StressTestEJB = appName + "/StressTestEJB";
		 public static final String TpltEJB = appName + "/TpltEJB";
		 public static final String BatchGenEJB = appName + "/BatchGenEJB";
		 public static final String StaffEJB = appName + "/StaffEJB";
		 public static final String ModuleStatusEJB = appName + "/ModuleStatusEJB";
		 public static final String AccPrdEJB = appName + "/AccPrdEJB";
		 public static final String MerpPhoneEJB = appName + "/MerpPhoneEJB";
		 public static final String BsFlowEJB = appName + "/BsFlowEJB";	
		 public static final String DataSeparationEJB = appName + "/DataSeparationEJB";
		 public static final String OpAuditEJB = appName + "/OpAuditEJB";
		 public static final String AttributeEJB = appName + "/AttributeEJB";
	}

	/**
	 * Built the same way as ErpEJB. Values keep their letter case as written: filteredModuleSlave
	 * gives "ce01_core/filteredModuleSlave", while moduleListSearchSlave gives
	 * "ce01_core/ModuleListSearchSlave".
	 */
	public static class ErpSLAVE {
		public static final String LocSearchSlave = appName + "/LocSearchSlave";
		public static final String ProSearchSlave = appName + "/ProSearchSlave";
		public static final String TableSearchSlave = appName + "/TableSearchSlave";
		public static final String CusSearchSlave = appName + "/CusSearchSlave";
		public static final String VenSearchSlave = appName + "/VenSearchSlave";
		public static final String StaffSearchSlave = appName + "/StaffSearchSlave";
		public static final String BsRuleSearchSlave = appName + "/BsRuleSearchSlave";
		public static final String MultiFlowSearchSlave = appName + "/MultiFlowSearchSlave";
		public static final String AccountPeriodSlave = appName + "/AccountPeriodSlave";
		public static final String AccountSlave = appName + "/AccountSlave";
		public static final String filteredModuleSlave = appName + "/filteredModuleSlave";
		public static final String moduleListSearchSlave = appName + "/ModuleListSearchSlave";
		public static final String BsFlowSearchSlave = appName + "/BsFlowSearchSlave";
		public static final String EBIAIShowBESlave = appName + "/EBIAIShowBESlave";
		public static final String RemarkSlave = appName + "/RemarkSlave";
		public static final String ProcessSearchSlave = appName + "/ProcessSearchSlave";
		public static final String DcurSearchSlave = appName + "/DcurSearchSlave";
		public static final String ShipCodeSlave = appName + "/ShipCodeSlave";
		public static final String TableColumnWidSlave = appName + "/TableColumnWidSlave";
	}

	/**
	 * multiFlow and closedSetting here hide the outer fields of the same name, so inside this
	 * class they mean "erp/multiFlow" and "erp/closedSetting", not the "erp_" keys. Outside it
	 * they must be qualified. generateRecord maps to "erp/generate", not to a path named after the
	 * field.
	 */
	public static class ErpRESTFUL {
		public static final String sf = ERP + "/sf";
		public static final String search = ERP + "/search";
		public static final String query = ERP + "/query";
		public static final String pro = ERP + "/pro";
		public static final String bsrule = ERP + "/bsrule";
		public static final String multiFlow = ERP + "/multiFlow";
		public static final String frozen = ERP + "/frozen";
		public static final String bonus = ERP + "/bonus";
		public static final String rem = ERP + "/rem";
		public static final String generateRecord = ERP + "/generate";
		public static final String accTree = ERP + "/accTree";
		public static final String closedSetting = ERP + "/closedSetting";
		public static final String modulesave = ERP + "/modulesave";
		public static final String staff = ERP + "/staff";
		public static final String merpPhone = ERP + "/merpPhone";
		public static final String bsFlow = ERP + "/bsFlow";
		public static final String opAudit = ERP + "/opAudit";
	}
	
	
	/**
	 * The value matches the field name exactly.
	 */
	public static class ErpParam {
		public static final String autoSetAccDefaultValue = "autoSetAccDefaultValue";
	}
	
	/**
	 * The two values have opposite signs, so negating one gives the other.
	 */
	public static class AccountDirection {
		public static final int Debit = -1;
		public static final int Credit = 1;
	}
	
	public static class AICode {
		/**
		 * Declared as a boxed Integer rather than int, so it is not a compile-time constant and is
		 * read when used instead of being copied into callers.
		 */
		public static final Integer numAICode = 30;
	}

	/**
	 * Values are all lower case and are compared as written.
	 */
	public static class AccountingPeriodType {
		public static final String Monthly = "monthly";
		public static final String Weekly = "weekly";
	}
	
	public static class AttributeType {
		public static final String FieldPrefix = "udfAT";
		/**
		 * Both field names begin with FieldPrefix, so any test of a name for that prefix also
		 * matches these two.
		 */
		public static final String AttributeSetFieldName = "udfATattSetId";
		public static final String AutoUpdateAccessFieldName = "udfATupdateAccess";
		
		/**
		 * The prefix ends with an underscore, so whatever follows it comes straight after the
		 * underscore.
		 */
		public static final String AttributeValuePatternPrefix = "core_attValue_attType_";
	}
	

}
