/*
 * Shared constants and lookup enums for the project module: the app name and the component names
 * built from it, field-name lists for project references, contacts, sites and members, module
 * codes, and enums that map modules and tree types to table names. TreeType and WorkDone refer to
 * each other: each WorkDone constant carries its TreeType, and TreeType.getWdTable reads the
 * detail table name back from WorkDone. OverBudgetCheck supplies message keys and fixed numeric
 * rule parameters for over-budget rules. Several enums expose public setters on their constants'
 * fields, so a change made through them is seen by every caller in the same JVM.
 */
package com.zaldator.erp.pjm.share;

import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.HashMap;
import java.util.Map;

public class PjmStaticVar {
	/**
	 * Prefix joined with a slash to build the component names in ProjectSLAVE, PjmSLAVE and
	 * ProjectEJB, for example ce01_pjm/ProjectBaseEJB.
	 */
	public static final String appName = "ce01_pjm";
	public final static String ProjectSetting = "pjm_projectSetting";
	public final static String pjmModule = "pjm_pjmModule";
	public static final String allpjcost = "allpjcost";
	public static final String allpjprice = "allpjprice";
	/**
	 * Held as a class name string, not a Class reference; nothing in this file loads it.
	 */
	public static final String defaultOverBudgetCheckHandler = "com.zaldator.erp.pjm.ejb.checker.bsrule.PjmOverBudgetChecker";
	public static final String defaultOverBudgetCheckOrder = "10000";
	public static final String defaultOverBudgetCheckMsg = "ce01_core_103000";

	public static final String pjmTranChecker = "com.zaldator.erp.pjm.ejb.checker.PjmTranChecker";

	// these fields are used to check the cost project fields of a tran
	public static final String[] pjmTranFields = {
			"costpjId",
			"costpjIdLevelNo",
			"voId",
			"pjId",
	};

	/**
	 * Price counterpart of pjmTranFields: the same order, with the price project fields in place
	 * of the cost ones, followed by the same voId and pjId.
	 */
	public static final String[] pjmTranPriceFields = {
			"pricepjId",
			"pricepjIdLevelNo",
			"voId",
			"pjId",
	};

	/**
	 * the project reference fields
	 */

	public static final String[] pjmFields = {
			"voId",
			"pjId",
			"pricepjId",
			"pricepjIdLevelNo",
			"costpjId",
			"costpjIdLevelNo",
	};
	/**
	 * pjmFields without pjId; the other five keep the order they have in pjmFields.
	 */
	public static final String[] pjmFields_exculdePjId = {
			"voId",
			"pricepjId",
			"pricepjIdLevelNo",
			"costpjId",
			"costpjIdLevelNo",
	};
	/**
	 * pjmFields without voId; the other five keep the order they have in pjmFields.
	 */
	public static final String[] pjmFields_exculdeVoId = {
			"pjId",
			"pricepjId",
			"pricepjIdLevelNo",
			"costpjId",
			"costpjIdLevelNo",
	};

	/**
	 * the fields of the contact
	 */
	public static final String[] pjmContactFields = {
			"code",
			"man",
			"telCountry",
			"telArea",
			"tel",
			"fax",
			"email",
			"position"
	};

	/**
	 * the fields of the site
	 */
	public static final String[] pjmSiteFields = {
			"siteCode",
			"siteAd1",
			"siteAd2",
			"siteAd3",
			"siteAd4"
	};

	/**
	 * the fields of the member
	 */
	public static final String[] pjmMemberFields = {
			"name",
			"position",
			"cnDeptId",			
			"email",
			"mobile",
			"remarks"
	};

	/**
	 * this is the module of project
	 * 
	 */
	public static final String Project = "pjmf";
	/**
	 * this is the module of variation order;
	 * 
	 */
	public static final String VO = "vo" ;
	
	
	/**
	 * Project and VO repeat the top-level constants with the same values. getCheckMess compares
	 * against both copies, while getTableByModule uses only these, so a value changed in one copy
	 * must be changed in the other.
	 */
	public static class Module {
		/**
		 * this is the module of project
		 * 
		 */
		public static final String Project = "pjmf";
		/**
		 * this is the module of variation order;
		 * 
		 */
		public static final String VO = "vo" ;
		
		
		/**
		 * this is the module of project budget change;
		 * 
		 */
		public static final String ProjectBudgetChange = "pjchg" ;
		/**
		 * this is the module of vo budget change;
		 * 
		 */
		public static final String VOBudgetChange = "vochg" ;
	}
	/**
	 * checkType names the rule, and leftFormula is a sum of bracketed parameter names. Each name
	 * in a formula is a key that getFixedOverBudgetParamsForTran registers for the same constant;
	 * for example, OverBudgetSeperate uses [pjmCost] + [pjmchgCost] and registers pjmCost and
	 * pjmchgCost.
	 */
	public enum OverBudgetCheck {
		
		OverBudget("overBudget","[pjmfCost] + [pjchgCost] + [voCost] + [vochgCost]"),
		OverBudgetSeperate("overBudgetSeperate","[pjmCost] + [pjmchgCost]");
		
		private String checkType; 
		private String leftFormula; 
		
		/**
		 * For OverBudget the module is ignored. For OverBudgetSeperate the module picks the
		 * message: pjmf or pjchg give the project text, vo or vochg give the VO text, and any
		 * other code gives the general separate text. A null module on that path throws
		 * NullPointerException, because equals is called on it.
		 */
		public String getCheckMess(String module) {
			if (this==OverBudget) {
				return "ce01_pjm.bsrule_overBudgetDesc";
			} else { 
				if (module.equals(PjmStaticVar.Project)||module.equals(PjmStaticVar.Module.ProjectBudgetChange)) {
					return "ce01_pjm.bsrule_overBudgetSeparateForProjectDesc";
				}else if (module.equals(PjmStaticVar.VO)||module.equals(PjmStaticVar.Module.VOBudgetChange)) {
					return "ce01_pjm.bsrule_overBudgetSeparateVODesc";
				}
				return "ce01_pjm.bsrule_overBudgetSeparateDesc";
			}
		}
		
		/**
		 * Builds a new map on each call. It holds this constant's own cost parameters plus cost
		 * and tolerance, each stored as a numeric BsRuleParam under its own name. OverBudget
		 * yields six entries (four costs plus two) and OverBudgetSeperate yields four (two plus
		 * two).
		 */
		public Map<String,BsRuleParam> getFixedOverBudgetParamsForTran() {
		   Map<String,BsRuleParam> paramMap=new HashMap<String,BsRuleParam>();
		   Map<String,String> verBudgetParamMess=new HashMap<>();
			if (this==OverBudget) {
				verBudgetParamMess.put("pjmfCost","ce01_pjm.bugCost");
				verBudgetParamMess.put("pjchgCost","ce01_pjm.pjchgCost");
				verBudgetParamMess.put("voCost","ce01_pjm.bugcostVo");
				verBudgetParamMess.put("vochgCost","ce01_pjm.otherVOchgCost");
				
			} else if (this==OverBudgetSeperate) {
				verBudgetParamMess.put("pjmCost","ce01_pjm.bugCost");
				verBudgetParamMess.put("pjmchgCost","ce01_pjm.bugcostChg");
			}
			verBudgetParamMess.put("cost","ce01_pjm.curRecordCost");
			verBudgetParamMess.put("tolerance","ce01_core.tolerance");
			
			// The loop follows HashMap order, which is unspecified, but the result is keyed by
			// name, so the order does not affect it.
			for (String  key: verBudgetParamMess.keySet()) {
				BsRuleParam param=new BsRuleParam();
				param.setName(key);
				param.setMess(verBudgetParamMess.get(key));
				param.setType("numeric");
				paramMap.put(key, param);
				
			}
			return paramMap;
		}
		
		
		private OverBudgetCheck(String checkType,String leftFormula) {
			this.checkType=checkType;
			this.leftFormula=leftFormula;
			
		}
		public String getCheckType() {
			return checkType;
		}
		public void setCheckType(String checkType) {
			this.checkType = checkType;
		}
		public String getLeftFormula() {
			return leftFormula;
		}
		public void setLeftFormula(String leftFormula) {
			this.leftFormula = leftFormula;
		}
		
	}
	public static class TreeConfig {
		public static final String codeId = "codeId";
		/**
		 * Each constant ties a tree kind to its tables: table serves the project module, and
		 * voTableName, pjchgTableName and vochgTableName serve the VO, project change and VO
		 * change modules. saveTable is allpjprice for Price and allpjcost for Cost.
		 */
		public enum TreeType {
			Price("price","pricepj","pricewd","pricepjId",allpjprice,"pricevo","pricepjchg","pricevochg","priceTtl"),
			Cost("cost","costpj","costwd","costpjId",allpjcost,
					"costvo",
					"costpjchg",
					"costvochg","costTtl")
			;
			private String type;
			
			private String table;
			private String wdTable;
			private String idField;
			private String saveTable;
			private String voTableName; 
			private String pjchgTableName; 
			private String vochgTableName;
			private String ttlAmtField;
			/**
			 * Maps a Module code to this tree's table, so Cost with vochg gives costvochg and
			 * Price with pjmf gives pricepj. An unknown code returns null, and a null module
			 * throws NullPointerException.
			 */
			public String getTableByModule(String module) {
				if (module.equals(Module.VO)) {
					return getVoTableName();
				}else if(module.equals(Module.VOBudgetChange)) {
					return getVochgTableName();
				} else if(module.equals(Module.ProjectBudgetChange)){
					return getPjchgTableName();
				} else if(module.equals(Module.Project)){
					return getTable();
				}
				return null;
			}
			/**
			 * Only the exact lower-case strings cost and price match; any other string returns
			 * null, and null throws NullPointerException.
			 */
			public static TreeType getType(String type) {
				if (type.equals("cost")) {
					return Cost;
				} else if(type.equals("price")) {
					return Price;
				}else {
					return null;
				}
			}
			/**
			 * 
			 * @param tableName  main table or tran table
			 */
			public  static TreeType getTypeFromTableName(String tableName) {
				// Passes the four module tables of Cost, then those of Price, to MacUtil.isIn, so
				// Cost is checked first. The work-done table and the save table are in neither
				// list.
				if (MacUtil.isIn(tableName, new String[]{Cost.getPjchgTableName(),Cost.getTable(),Cost.getVochgTableName(),Cost.getVoTableName()})) {
					return Cost;
				} else if(MacUtil.isIn(tableName, new String[]{Price.getPjchgTableName(),Price.getTable(),Price.getVochgTableName(),Price.getVoTableName()})) {
					return Price;
				}else {
					return null;
				}
			}
			public String getVochgTableName() {
				return vochgTableName;
			}
			public void setVochgTableName(String vochgTableName) {
				this.vochgTableName = vochgTableName;
			}
			private TreeType(String type,String table,String wdTable,String idField,String saveTable,String voTableName 
					,String pjchgTableName,String vochgTableName,String ttlAmtField) {
				this.type=type;
				this.table=table;
				this.wdTable=wdTable;
				this.idField=idField;
				this.saveTable=saveTable;
				this.voTableName=voTableName;
				this.pjchgTableName=pjchgTableName;
				this.vochgTableName=vochgTableName;
				this.setTtlAmtField(ttlAmtField);
			}
			/**
			 * Returns the same value as getTypeStr; the name also overloads the static
			 * getType(String).
			 */
			@Deprecated
			public String getType() {
				return type;
			}
			public String getTypeStr() {
				return type;
			}
			public void setType(String type) {
				this.type = type;
			}
			public String getTable() {
				return table;
			}
			public void setTable(String table) {
				this.table = table;
			}
			public String getWdTable() {
				// Both existing constants take one of the first two branches, so the result comes
				// from WorkDone's ftableName: costwd for Cost and pricewd for Price. Because of
				// this, setWdTable has no effect on the value returned here, while
				// WorkDone.setFtableName does.
				if (this==Cost) {
					return WorkDone.WorkDoneAP.getFtableName();
				} else if (this==Price){
					return WorkDone.WorkDoneAR.getFtableName();
				}else
				return wdTable;
			}
			public void setWdTable(String wdTable) {
				this.wdTable = wdTable;
			}
			public String getIdField() {
				return idField;
			}
			public void setIdField(String idField) {
				this.idField = idField;
			}
			public String getSaveTable() {
				return saveTable;
			}
			public void setSaveTable(String saveTable) {
				this.saveTable = saveTable;
			}
			public String getVoTableName() {
				return voTableName;
			}
			public void setVoTableName(String voTableName) {
				this.voTableName = voTableName;
			}
			public String getPjchgTableName() {
				return pjchgTableName;
			}
			public void setPjchgTableName(String pjchgTableName) {
				this.pjchgTableName = pjchgTableName;
			}
			public String getTtlAmtField() {
				return ttlAmtField;
			}
			public void setTtlAmtField(String ttlAmtField) {
				this.ttlAmtField = ttlAmtField;
			}
			
		}
	}
	public static class ProjectSLAVE {
		public final static String ProjectSearchSlave = appName + "/ProjectSearchSlave";
	}
	
	public static class PjmSLAVE {
		public final static String LevelNoSearchSlave = appName + "/LevelNoSearchSlave";
	}
	public static class ProjectEJB {
		public final static String ProjectBaseEJB = appName + "/ProjectBaseEJB";
		public final static String WorkDoneEJB = appName + "/WorkDoneEJB";
	}
	/**
	 * Each constant gives a work-done module code, its main table, its detail table and the
	 * TreeType it feeds. WorkDoneAR pairs with Price and WorkDoneAP with Cost, and
	 * TreeType.getWdTable reads ftableName from here.
	 */
	public enum WorkDone {
		WorkDoneAR("wdar","mainwdar","pricewd",TreeConfig.TreeType.Price),
		WorkDoneAP("wdap","mainwdap","costwd",TreeConfig.TreeType.Cost);
		private String moduleName;
		private String mtableName;
		private String ftableName;
		private TreeConfig.TreeType treeType;
		/**
		 * Matches only the module codes wdar and wdap; any other string returns null, and null
		 * throws NullPointerException.
		 */
		public static WorkDone getWorkDone(String module) {
			if (module.equals("wdar")) {
				return WorkDoneAR;
			} else if (module.equals("wdap")){
				return WorkDoneAP;
			} else {
				return null;
			}
		}
		private WorkDone(String moduleName,String mtableName,String ftableName,TreeConfig.TreeType treeType) {
			this.moduleName=moduleName;
			this.ftableName=ftableName;
			this.mtableName=mtableName;
			this.setTreeType(treeType);
			
		}
		public String getModuleName() {
			return moduleName;
		}
		public void setModuleName(String moduleName) {
			this.moduleName = moduleName;
		}
		public String getFtableName() {
			return ftableName;
		}
		public void setFtableName(String ftableName) {
			this.ftableName = ftableName;
		}
		public String getMtableName() {
			return mtableName;
		}
		public void setMtableName(String mtableName) {
			this.mtableName = mtableName;
		}
		public TreeConfig.TreeType getTreeType() {
			return treeType;
		}
		public void setTreeType(TreeConfig.TreeType treeType) {
			this.treeType = treeType;
		}
		
	}
	
	public static class PjmFile {
		public enum Sources {
			account("account");
			private String name;
			private Sources(String name) {
				this.name=name;
			}
		}
		
		
	}
	public enum AddForTree {
		AddForTreeCurUp,
		AddForTreeCurDown;
		/**
		 * Maps an action string to the insert direction. Any unrecognised action falls back to
		 * AddForTreeCurUp, while a null action throws NullPointerException because it is a switch
		 * on a String.
		 */
		public static AddForTree getAddForTree(String action) {
			switch (action) {
			case "addRowForTreeCurUp":
				return AddForTreeCurUp;

			case "addRowForTreeCurDown":
				return AddForTreeCurDown;

			default:
				return AddForTreeCurUp;
			}

		}
	}
	
	/**
	 * Each constant carries a numeric level from 1 to 3. getAnalyLevel maps a number back to its
	 * constant, and any value outside that range, such as 0 or 4, returns null.
	 */
	public enum AnalyLevel {
		NoAnaly(1),
		Project(2),
		LineNo(3);
		private int level;
		
		public static AnalyLevel getAnalyLevel(int level) {
			if (level==1) {
				return NoAnaly;
			}
			if (level==2) {
				return Project;
			}
			if (level==3) {
				return LineNo;
			}
			
			return null;
		}
		private AnalyLevel(int level) {
			this.setLevel(level);
		}
		public int getLevel() {
			return level;
		}
		public void setLevel(int level) {
			this.level = level;
		}
		
	}

}
