/*
 * Provides static helpers for accounting code: JNDI lookups of local accounting EJBs, a
 * remaining-balance query through stored procedures, a mapping from a transaction module to an
 * allocation source type, and builders of SQL text that set or clear the completed flag and date
 * on source documents. The getUpdateSourceCompleted overloads funnel into the four-argument
 * version. That version reads a module's footer rows, follows each row to its source module, and
 * checks the cached closed setting and the closed-setting EJB. It appends update statements to one
 * buffer. The SeSaveParam overload handles the saved entity itself and falls back to the
 * footer-based path with fully-settle checking when its own conditions are not met. None of these
 * methods runs the updates; callers receive the SQL string.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.interfaces.local.ApLocal;
import com.zaldator.erp.ac.share.interfaces.local.ArLocal;
import com.zaldator.erp.ac.share.interfaces.local.CommonLocal;
import com.zaldator.erp.ac.share.interfaces.local.GenJlLocal;
import com.zaldator.erp.ac.share.interfaces.local.GenPayLocal;
import com.zaldator.erp.ac.share.interfaces.local.GenRecLocal;
import com.zaldator.erp.ac.share.interfaces.local.JlLocal;
import com.zaldator.erp.ac.share.interfaces.local.VoidUnvoidLocal;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.core.share.interfaces.local.ClosedSettingLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.closedSetting.ClosedSetting;

import java.util.List;

import javax.naming.NamingException;

public class FinanceCheckerUtil {

	/**
	 * Each getter below looks up one EJB by its fixed JNDI name. On a NamingException the trace is
	 * printed and the getter returns null, so callers must check for null.
	 */
	public static JlLocal getJlEJB() {
		JlLocal EJB_v = null;
		try {
			EJB_v = JNDILocator.getInstance().lookupEJB("ce01_ac/JlEJB", JlLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (EJB_v == null){
			return null;
		}
		return EJB_v;
	}

	public static VoidUnvoidLocal getVoidUnvoidEJB() {
		VoidUnvoidLocal EJB_v = null;
		try {
			EJB_v = JNDILocator.getInstance().lookupEJB("ce01_ac/VoidUnvoidEJB", VoidUnvoidLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (EJB_v == null){
			return null;
		}
		return EJB_v;
	}

	public static GenJlLocal getGenJlEJB() {
		GenJlLocal EJB_v = null;
		try {
			EJB_v = JNDILocator.getInstance().lookupEJB("ce01_ac/GenJlEJB", GenJlLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (EJB_v == null){
			return null;
		}
		return EJB_v;
	}

	public static GenRecLocal getGenRecEJB() {
		GenRecLocal search = null;
		try {
			search = JNDILocator.getInstance().lookupEJB("ce01_ac/GenRecEJB", GenRecLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (search == null) {
			return null;
		}
		return search;
	}

	public static GenPayLocal getGenPayEJB() {
		GenPayLocal search = null;
		try {
			search = JNDILocator.getInstance().lookupEJB("ce01_ac/GenPayEJB", GenPayLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (search == null) {
			return null;
		}
		return search;
	}

	public static ArLocal getArEJB() {
		ArLocal search = null;
		try {
			search = JNDILocator.getInstance().lookupEJB("ce01_ac/ArEJB", ArLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (search == null) {
			return null;
		}
		return search;
	}

	public static VoucherLocal getVoucherEJB() {
		VoucherLocal search = null;
		try {
			search = JNDILocator.getInstance().lookupEJB("ce01_ac/VoucherEJB", VoucherLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (search == null) {
			return null;
		}
		return search;
	}

	public static ApLocal getApEJB() {
		ApLocal search = null;
		try {
			search = JNDILocator.getInstance().lookupEJB("ce01_ac/ApEJB", ApLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (search == null) {
			return null;
		}
		return search;
	}

	/**
	 * Looks up CommonEJB, under the same null-on-failure rule as the other getters.
	 */
	public static CommonLocal getQueryEJB() {
		CommonLocal EJB_v = null;
		try {
			EJB_v = JNDILocator.getInstance().lookupEJB("ce01_ac/CommonEJB", CommonLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (EJB_v == null){
			return null;
		}
		return EJB_v;
	}

	/**
	 * Returns the domestic remaining balance of a source transaction, calling l_arRemain when type
	 * is "ar" or l_apRemain when it is "ap". Any other type, a zero sTranId or an empty sTranType
	 * gives 0. The result is the "bal" column of the first row, or 0 when the call returns no
	 * rows.
	 */
	public static double getActualRemainDomBalance(long beId, long uId, String AIType, long AIId, String moduleFrom,
			long sourceId, long sTranId, long multiId, String sTranType, String tDate, String type) {

		double domRemainBalance = 0d;
		
		// Only the empty string is tested here, so a null sTranType passes this check.
		if (sTranId == 0L || "".equals(sTranType)){
			return 0d;
		}
		
		String sql = "";

		if ("ar".equals(type)) {
			// String arguments go through quoteLiteral before being placed inside single quotes,
			// while numeric ones are concatenated as they are; the procedure receives them in the
			// order written here.
			sql = "CALL l_arRemain (" + beId + ", " + uId + ", '" + quoteLiteral(AIType) + "', " + AIId + ",'" + quoteLiteral(moduleFrom) + "',"
					+ sourceId + ", '" + quoteLiteral(sTranType) + "', " + sTranId + ", " + multiId + ", '" + quoteLiteral(tDate) + "')";
		} else if ("ap".equals(type)) {
			sql = "CALL l_apRemain (" + beId + ", " + uId + ", '" + quoteLiteral(AIType) + "', " + AIId + ",'" + quoteLiteral(moduleFrom) + "',"
					+ sourceId + ", '" + quoteLiteral(sTranType) + "', " + sTranId + ", " + multiId + ", '" + quoteLiteral(tDate) + "')";
		} else {
			return domRemainBalance;
		}

		SqlTable myTable = CawDs.getSqlResult(sql);

		if (myTable != null && myTable.size() > 0) {
			domRemainBalance = myTable.getDouble(1, "bal");
		}

		return domRemainBalance;
	}

	/**
	 * Doubles each backslash and each single quote so the value can sit inside a single-quoted SQL
	 * literal; for example it's becomes it''s. Null comes back as null, which string concatenation
	 * in the callers turns into the text null.
	 */
	private static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Checks the module's parameters in a fixed order, so a module carrying both arLedger and
	 * apLedger maps to arInvoice. An unknown module, or one with none of the four keys, gives an
	 * empty string.
	 */
	public static String getArapAlloSourceType(String sTranType){
		Module module = CawGlobal.getModule(sTranType);
		
		if (module != null){
			if (module.getParam().containsKey("arLedger")){
				return "arInvoice";
			}
			if (module.getParam().containsKey("apLedger")){
				return "apInvoice";
			}
			if (module.getParam().containsKey("arDepoSource")){
				return "arDepo";
			}
			if (module.getParam().containsKey("apDepoSource")){
				return "apDepo";
			}
		}
		
		return "";
	}
	
	/**
	 * Overloads without a flag pass checkFullySettle as false, and those without tarTable pass
	 * null; every variant ends in the four-argument method.
	 */
	public static String getUpdateSourceCompleted(long tranId, String moduleName){
		return getUpdateSourceCompleted(tranId, moduleName, false);
	}
	
	public static String getUpdateSourceCompleted(long tranId, String moduleName, boolean checkFullySettle){
		return getUpdateSourceCompleted(tranId, moduleName, null, checkFullySettle);
	}
	
	public static String getUpdateSourceCompleted(long tranId, String moduleName, SqlTable tarTable){
		return getUpdateSourceCompleted(tranId, moduleName, tarTable, false);
	}
	
	/**
	 * Builds SQL that updates the completed flag and date of each source document referenced by
	 * the footer rows of transaction tranId. It does this only when the module defines a
	 * mainFooter table that has either the sourceId/sourceType pair or the sTranId/sTranType pair
	 * of columns; otherwise it returns an empty string.
	 */
	public static String getUpdateSourceCompleted(long tranId, String moduleName, SqlTable tarTable, boolean checkFullySettle){
		
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("mainFooter")){
			String sql = "select * from " + ConvertLib.toString(module.getParam().get("mainFooter")) + " where hId = " + tranId;
			
			SqlTable mainFooter = CawDs.getSqlResult(sql);
			if (mainFooter != null && ((mainFooter.isFieldExist("sourceId") && mainFooter.isFieldExist("sourceType"))
					|| (mainFooter.isFieldExist("sTranId") && mainFooter.isFieldExist("sTranType")))){

				// Each column is chosen on its own, so a footer with sourceId and sTranType would
				// pair those two.
				String keyField = mainFooter.isFieldExist("sourceId") ? "sourceId" : "sTranId";
				String keyType = mainFooter.isFieldExist("sourceType") ? "sourceType" : "sTranType";
				
				StringBuffer buf = new StringBuffer();
				
				// SqlTable rows are numbered from 1.
				for (int index = 1; index <= mainFooter.size(); index++){
					long sTranId = mainFooter.getLong(index, keyField);
					String sTranType = mainFooter.getValueStr(index, keyType);
					
					Module module2 = CawGlobal.getModule(sTranType);
					
					if (module2 != null){
						
						// The closed setting is looked up under the source module's name, unless
						// that module names a different acCompletedModule.
						String acCompletedModule = sTranType;
						
						if (module2.getParam().containsKey("acCompletedModule")){
							acCompletedModule = ConvertLib.toString(module2.getParam().get("acCompletedModule"));
						}
						
						ClosedSetting setting = (ClosedSetting) CawCache.getObject("erp_closedSetting", acCompletedModule);
						
						if (setting != null){
							
							DdTable mdTable = CawGlobal.getDDTable(module2.getMainTable());
							
							String acCompletedField = "completed";
							String acCompletedDateField = "completedDate";
							
							if (module2.getParam().containsKey("acCompletedField")){
								acCompletedField = ConvertLib.toString(module2.getParam().get("acCompletedField"));
							}
							
							if (module2.getParam().containsKey("acCompletedDateField")){
								acCompletedDateField = ConvertLib.toString(module2.getParam().get("acCompletedDateField"));
							}
							
							// Only automatic settings produce updates, and only when the source
							// main table's data dictionary has both completion columns.
							if (setting.isAuto()){
								
								if (mdTable.getColumn().containsKey(acCompletedField) && mdTable.getColumn().containsKey(acCompletedDateField)){
									
									// Footer rows whose key and type also appear in tarTable are
									// skipped, so no statement is produced for those sources.
									if (tarTable != null){
										int rec = MacSqlTableLib.seek(tarTable, new String[]{keyField, keyType}, mainFooter, index);
										
										if (rec > 0){
											continue;
										}
									}
									
									// With checkFullySettle, the closed-setting data decides the
									// update. A closed header with a nonzero outstanding amount
									// clears the flag, and a zero outstanding amount sets it with
									// the settle date. Without the flag, the flag is cleared
									// unconditionally.
									if (checkFullySettle){

										ClosedSettingLocal closedEJB = MacEJBLib.getClosedSettingEJB();
										if (closedEJB != null && mainFooter.isFieldExist("beId")){
											// beId is read from the footer row, so this path
											// appends nothing when the footer has no beId column
											// or the EJB lookup failed.
											long uId = CawContext.getUser().getUid();
											long beId = mainFooter.getLong(index, "beId");
											
											List<SqlTable> results = closedEJB.loadData(uId, beId, acCompletedModule, String.valueOf(sTranId));
											if (results != null && results.size() > 0){
												SqlTable closedData = results.get(0);
												if (closedData != null && closedData.size() > 0){
													if (closedData.getBoolean(1, "closedHeader") && closedData.getDouble(1, "outAmt") != 0d){
														buf.append(" update " + module2.getMainTable() + " as a");
														// irev is incremented along with the flag change.
														// The extra condition on the flag limits the update
														// to documents currently marked completed.
														buf.append(" set a." + acCompletedField + " = 0, a.irev = a.irev + 1");
														buf.append("	, a." + acCompletedDateField + " = '19000101'");
														buf.append(" where a.id = " + sTranId);
														buf.append(" and a." + acCompletedField + " = 1;");
													} else if (closedData.getDouble(1, "outAmt") == 0d){
														String tDate = DateLib.dateToString((java.util.Date)closedData.getValue(1, "settleDate"));
														
														buf.append(" update " + module2.getMainTable() + " as a");
														buf.append(" set a." + acCompletedField + " = 1, a.irev = a.irev + 1");
														buf.append("	, a." + acCompletedDateField + " = '" + tDate + "'");
														buf.append(" where a.id = " + sTranId + ";");
													}
												}
											}
										}
										
									} else {
										// Clears completion for every qualifying source regardless
										// of its balance, again only where the flag is currently
										// 1.
										buf.append(" update " + module2.getMainTable() + " as a");
										buf.append(" set a." + acCompletedField + " = 0, a.irev = a.irev + 1");
										buf.append("	, a." + acCompletedDateField + " = '19000101'");
										buf.append(" where a.id = " + sTranId);
										buf.append(" and a." + acCompletedField + " = 1;");
									}
									
								}
								
							}
						}
					}
					
				}
				
				// Several statements are joined with semicolons into one string, which is empty
				// when no footer row qualified.
				return buf.toString();
				
			}
			
		}
		
		return "";
	}

	/**
	 * Builds the completion update for the saved entity itself, using the module of the save
	 * parameters and the first row of its main data. It returns the built SQL, possibly empty,
	 * once the setting is automatic and the main data has beId and both completion fields. In
	 * every other case it delegates to the footer-based overload with checkFullySettle set to
	 * true.
	 */
	public static String getUpdateSourceCompleted(SeSaveParam param) {

		StringBuffer buf = new StringBuffer();

		Module module = param.getModuleInfo();

		if (module != null) {

			// The closed setting key defaults to the saving module's name and is replaced by
			// acCompletedModule when the module defines one.
			String acCompletedModule = param.getModule();

			if (module.getParam().containsKey("acCompletedModule")) {
				acCompletedModule = ConvertLib.toString(module.getParam().get("acCompletedModule"));
			}

			ClosedSettingLocal closedEJB = MacEJBLib.getClosedSettingEJB();
			ClosedSetting setting = (ClosedSetting) CawCache.getObject("erp_closedSetting", acCompletedModule);

			if (module != null && closedEJB != null && setting != null) {

				SqlTable mainData = param.getSqlEntity().getMainData();

				String acCompletedField = "completed";
				String acCompletedDateField = "completedDate";

				if (module.getParam().containsKey("acCompletedField")) {
					acCompletedField = ConvertLib.toString(module.getParam().get("acCompletedField"));
				}

				if (module.getParam().containsKey("acCompletedDateField")) {
					acCompletedDateField = ConvertLib.toString(module.getParam().get("acCompletedDateField"));
				}

				// The completion fields are checked against the main data's columns here, unlike
				// the footer path, which checks the data dictionary.
				if (mainData != null && mainData.isFieldExist("beId") && mainData.isFieldExist(acCompletedField)
						&& mainData.isFieldExist(acCompletedDateField)) {

					if (setting.isAuto()) {
						long uId = CawContext.getUser().getUid();
						long beId = mainData.getLong(1, "beId");

						// The entity id is passed as a string key to loadData, and only the first
						// returned table is examined.
						List<SqlTable> results = closedEJB.loadData(uId, beId, acCompletedModule,
								String.valueOf(param.getEntityId()));
						
						if (results != null && results.size() > 0) {
							SqlTable closedData = results.get(0);
							if (closedData != null && closedData.size() > 0) {
								// This is the same decision as in the footer path: closed with an
								// outstanding amount clears the flag, and zero outstanding sets
								// completed with the settle date.
								if (closedData.getBoolean(1, "closedHeader") && closedData.getDouble(1, "outAmt") != 0d) {
									buf.append(" update " + module.getMainTable() + " as a");
									buf.append(" set a." + acCompletedField + " = 0, a.irev = a.irev + 1");
									buf.append("	, a." + acCompletedDateField + " = '19000101'");
									buf.append(" where a.id = " + param.getEntityId());
									buf.append(" and a." + acCompletedField + " = 1;");
								} else if (closedData.getDouble(1, "outAmt") == 0d) {
									String tDate = DateLib
											.dateToString((java.util.Date) closedData.getValue(1, "settleDate"));
									
									buf.append(" update " + module.getMainTable() + " as a");
									buf.append(" set a." + acCompletedField + " = 1, a.irev = a.irev + 1");
									buf.append("	, a." + acCompletedDateField + " = '" + tDate + "'");
									buf.append(" where a.id = " + param.getEntityId() + ";");
								}
							}
						}

						// Returning here even when buf is empty means the footer path is not tried
						// once an automatic setting applies to the entity.
						return buf.toString();
					}
				}
			}
		}
		
		// Reached when the module, the EJB or the setting is missing, when the main data lacks a
		// needed column, or when the setting is not automatic.
		return getUpdateSourceCompleted(param.getEntityId(), param.getModule(), true);
	}
}
