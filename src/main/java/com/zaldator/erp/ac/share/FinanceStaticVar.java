/*
 * Holds the string names the accounting module uses to reach its parts: the application name,
 * configuration and setting names, REST path segments, EJB and slave lookup names, table names and
 * the accDF module names, grouped into nested holder classes. Nothing here runs logic; each value
 * is a public static final String, so it is a compile-time constant that the Java compiler copies
 * into every class that reads it, and changing one needs those callers rebuilt too.
 */
package com.zaldator.erp.ac.share;

public class FinanceStaticVar {
	// Application Name
	public static final String appName = "ce01_ac";
	/**
	 * Base path segment; every FinanceRESTFUL path below starts with it followed by a slash.
	 */
	public static final String Finance = "erp/ac";

	public static final String voucherOption = "ac_voucherOption";

	public static final String bsFlowAcc = "ac_bsFlowAcc";
	public static final String aiType = "ac_aiType";
	public static final String chequeSetting = "ac_chequeSetting";
	public static final String acMultiFlow = "ac_acMultiFlow";
	/**
	 * Unlike the neighbouring names, this value uses an "erp_" prefix rather than "ac_".
	 */
	public static final String extAICodeConfig = "erp_extAICodeConfig";
	public static final String jJlConf = "ac_jlConf";
	public static final String aiCodeSetting = "ac_aiCodeSetting";

	// Finance Setting
	public static final String FinanceSetting = "ac_financeSetting";
	public static final String VoucherGenerationRule = "ac_voucherGenerationRule";
	public static final String VoucherGenerationRuleSet = "ac_voucherGenerationRuleSet";
	public static final String bsFlowSrcSetting = "ac_bsFlowSrcSetting";
	public static final String batchGenJlOption = "ac_batchGenJlOption";

	/**
	 * Holds the interface's fully qualified name as plain text; reading the constant does not load
	 * or require that type.
	 */
	public static class Interfaces {
		public static final String GenerateVoucher = "com.zaldator.erp.ac.share.interfaces.GenerateVoucher";
	}

	/**
	 * Each path is the Finance base plus one segment, for example jl is "erp/ac" followed by
	 * "/jl".
	 */
	public static class FinanceRESTFUL {
		public static final String jl = "erp/ac/jl";
		public static final String ar = "erp/ac/ar";
		public static final String ap = "erp/ac/ap";
		public static final String aicode = "erp/ac/aicode";
		public static final String postunpost = "erp/ac/postunpost";
		public static final String genrec = "erp/ac/genrec";
		public static final String genpay = "erp/ac/genpay";
		public static final String genjl = "erp/ac/genjl";
		public static final String accbal = "erp/ac/accbal";
		public static final String voidunvoid = "erp/ac/voidunvoid";

		public static final String voucher = "erp/ac/voucher";

		public static final String bankrec = "erp/ac/bankrec";

		public static final String updatebatchno = "erp/ac/updatebatchno";

		public static final String common = "erp/ac/common";

		public static final String yearEndVoucher = "erp/ac/yearEndVoucher";

		public static final String budget = "erp/ac/budget";

		public static final String merpPhone = "erp/ac/merpPhone";

		public static final String reRate = "erp/ac/reRate";
	}

	/**
	 * Every lookup name here is appName followed by a slash and the bean name, such as
	 * "ce01_ac/JlEJB".
	 */
	public static class FinanceEJB {
		public static final String JlEJB = "ce01_ac/JlEJB";
		public static final String ArEJB = "ce01_ac/ArEJB";
		public static final String ApEJB = "ce01_ac/ApEJB";
		public static final String AICodeConfigEJB = "ce01_ac/AICodeConfigEJB";
		public static final String PostUnpostEJB = "ce01_ac/PostUnpostEJB";

		public static final String GenRecEJB = "ce01_ac/GenRecEJB";
		public static final String GenPayEJB = "ce01_ac/GenPayEJB";
		public static final String GenJlEJB = "ce01_ac/GenJlEJB";
		public static final String AccountBalEJB = "ce01_ac/AccountBalEJB";
		public static final String VoidUnvoidEJB = "ce01_ac/VoidUnvoidEJB";

		public static final String VoucherEJB = "ce01_ac/VoucherEJB";

		public static final String BankRecEJB = "ce01_ac/BankRecEJB";
		public static final String UpdateBatchNoEJB = "ce01_ac/UpdateBatchNoEJB";

		public static final String CommonEJB = "ce01_ac/CommonEJB";

		public static final String YearEndVoucherEJB = "ce01_ac/YearEndVoucherEJB";

		public static final String BudgetEJB = "ce01_ac/BudgetEJB";
		
		public static final String AcReportEJB = "ce01_ac/AcReportEJB";
		
		public static final String ChequeSettingEJB = "ce01_ac/ChequeSettingEJB";
		
		public static final String AcMultiFlowEJB = "ce01_ac/AcMultiFlowEJB";

		public static final String JlMultiFlowEJB = "ce01_ac/JlMultiFlowEJB";

		//Others
		public static final String MerpPhoneEJB="ce01_ac/MerpPhoneEJB";
		public static final String ReRateEJB="ce01_ac/ReRateEJB";
	}
	/**
	 * Slave names follow the same appName-slash-name form as the EJB names.
	 */
	public static class FinanceSLAVE {
		public static final String ExtAICodeLookupSlave = "ce01_ac/ExtAICodeLookupSlave";
		public static final String VoucherSearchSlave = "ce01_ac/VoucherSearchSlave";
		public static final String AICodeSearchSlave = "ce01_ac/AICodeSearchSlave";
		public static final String STranSearchSlave = "ce01_ac/STranSearchSlave";
		public static final String MultiFlowSearchSlave = "ce01_ac/MultiFlowSearchSlave";
	}

	// Finance TableName
	public static class TableName {
		/**
		 * Table names are plain lower-case strings without the "ac_" prefix used by the setting
		 * names.
		 */
		public static final String finacneFile = "financefile";
		public static final String financeFooter = "finfooter";
	}

	/**
	 * accDFS and accDFE each extend the base accDF name by one letter.
	 */
	public static class accDFModule {
		public static final String accDF = "accDF";
		public static final String accDFS = "accDFS";
		public static final String accDFE = "accDFE";
	}
}
