/*
 * Runs a report query over the mfct search and reshapes the rows for output. retrieveTData passes
 * the criteria string to parseFormula, which splits it into name=value pairs held in the static
 * PropMap. genTExtraField and genTFormatCond then read that map to choose the extra columns and
 * filter conditions handed to the search. The returned table goes through resetLookupTableField,
 * which renames alias-prefixed columns. A per-row pass then splits amounts into debit and credit
 * columns, translates AI type codes and formats cheque dates as text. Two methods are public:
 * retrieveTData, and resetLookupTableField, which works for any named search.
 */
package com.zaldator.erp.mfc.ejb.eao;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MfcRetrieveUtil {

	/**
	 * Returns a list holding the one processed table, or an empty list when the search EJB is
	 * unavailable or the search returns null. beId goes both to the search and to the AI code
	 * visibility lookups.
	 */
	public static synchronized List<SqlTable> retrieveTData(long beId, String criteriaInfo) {
		List<SqlTable> results = ListLib.newList();
		MacSearchLocal search = MacEJBLib.getMacSearchEJB();
		if(search!=null) {
			// Fills the shared static PropMap. genTExtraField and genTFormatCond read it inside
			// the searchData call below, so parsing must happen first. Callers share the same
			// map, so this method runs for one caller at a time.
			parseFormula(criteriaInfo);			
			// "C" selects sys_tw and "S" selects sys_cn. Anything else, including a missing lang
			// key (read as ""), falls back to sys_en. The choice only affects the AI type names
			// written in the loop below.
			String langCode = ReadPropMap("lang").equals("C") ? MessLib.sys_tw : ReadPropMap("lang").equals("S") ? MessLib.sys_cn: MessLib.sys_en; 

			// Rows always come back ordered by code ascending; no criteria key changes the sort.
			List<FormatSort> sorts  = ListLib.newList();
			FormatSort sort = new FormatSort();
			sort.setColName( "code");
			sort.setAscending( true);
			sorts.add(sort);

			SqlTable data = search.searchData( beId, "mfct", genTExtraField( beId), genTFormatCond( beId), null, sorts, true, true);
			if(data!=null) {
				// The column names used from here on (domAmt, c_d, chequeDate, debtorType and so
				// on) are the names after renaming, not the raw alias-prefixed search columns.
				data = resetLookupTableField("mfct", data);
				data.addDupCol( "domAmt", "dramt");
				data.addDupCol( "domAmt", "cramt");
				data.addDupCol( "settlemthD", "c_d");
				// The original value is kept in chequeDate_v and chequeDate is recreated as a
				// String column, so the loop can write formatted text under the same name. The
				// helper column is dropped after the loop.
				if(data.isFieldExist( "chequeDate")) {
					data.addDupCol( "chequeDate", "chequeDate_v");
					data.deleteField( "chequeDate");
					data.addField( new SqlTableField( "chequeDate", String.class));
				}
				// dramt and cramt both start as copies of domAmt. Each row zeroes the side that
				// does not match c_d, so one of the two always holds 0. c_d == 1 (credit) keeps
				// cramt, and any other value (-1, debit) keeps dramt.
				for (int i=1; i<=data.size(); i++) {
					// Example: a row with domAmt 250 and c_d 1 ends with dramt 0 and cramt 250;
					// with c_d -1 it ends with dramt 250 and cramt 0.
					if(data.isFieldExist( "domAmt")) {
						if(data.getInteger( i, "c_d")==1) { //Credit
							data.setValue( i, "dramt", 0);
						} else {
							data.setValue( i, "cramt", 0);							
						}
					}
					if(data.isFieldExist( "debtorType")) {
						// Codes that AITypeUtil does not recognize keep the stored code.
						// Recognized ones are replaced by their message text in langCode, and
						// creditorType below is handled the same way.
						AIType aiType = AITypeUtil.getAIType( data.getValueStr( i, "debtorType"));
						if(aiType!=null) {
							data.setValue( i, "debtorType", CawGlobal.getMess( langCode, aiType.getMessCode()));
						}
					}
					if(data.isFieldExist( "creditorType")) {
						AIType aiType = AITypeUtil.getAIType( data.getValueStr( i, "creditorType"));
						if(aiType!=null) {
							data.setValue( i, "creditorType", CawGlobal.getMess( langCode, aiType.getMessCode()));
						}
					}
					if(data.isFieldExist( "particular")) {
						data.setValue( i, "particular", MacReportUtil.br2nl( data.getValueStr( i, "particular")));
					}
					if(data.isFieldExist( "chequeDate")){
						// Reads the Date set aside before the String column was recreated; a row
						// with an empty date leaves its new chequeDate cell unset.
						Date chequeDate = (Date)data.getValue( i, "chequeDate_v");
						if(!DateLib.isEmptyDate( chequeDate)) {
							data.setValue( i, "chequeDate", DateLib.dateToString( chequeDate));
						}
					}
				}
				// Removing the helper column leaves the output with only the text form of the
				// cheque date.
				if(data.isFieldExist( "chequeDate_v")){
					data.deleteField( "chequeDate_v");
				}
				results.add(data);
			}
		}
		return results;
	}

	/**
	 * Holds the criteria of the call in progress. Each parseFormula call clears and refills it and
	 * both generators read it, so its contents only match one caller while a retrieveTData call
	 * holds the class lock.
	 */
	private static Hashtable<String, String> PropMap = new Hashtable<String, String>();
	/**
	 * Returns "" rather than null for a missing key, so callers can test isEmpty or equals
	 * directly.
	 */
	private static String ReadPropMap(String key) {
		if (PropMap.containsKey(key)) {
			return PropMap.get(key).toString();
		}
		return "";
	}
	private static void parseFormula(String criteriaInfo) {
		PropMap.clear();
		String infos[] = criteriaInfo.split("@_@");
		for (String info : infos) {
			if (info.contains("=")) {
				int index = info.indexOf("=");
				String name = info.substring(0, index);
				String value = info.substring(index + 1);
				PropMap.put(name, value);
			}
		}
	}
	private static List<FormatCond> genTFormatCond(long beId) {
		List<FormatCond> appendConds = new ArrayList();
		
		if(!ReadPropMap("Msjl").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.hId.maint.code", ">=", ReadPropMap("Msjl")));
			if(!ReadPropMap("Mejl").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.hId.maint.code", "<=", ReadPropMap("Mejl")));

			if(ConvertLib.toBoolean( ReadPropMap("Selexye")))
			appendConds.add( MacUtil.simpleCond( "mfct.hId.maint.yearEndVoucher", "=", "0"));

			if(ConvertLib.toBoolean( ReadPropMap("Selexa")))
			appendConds.add( MacUtil.simpleCond( "mfct.hId.maint.status", "!=", "Y"));
			if(ConvertLib.toBoolean( ReadPropMap("Selexna")))
			appendConds.add( MacUtil.simpleCond( "mfct.hId.maint.status", "=", "Y"));

			if(!ReadPropMap("Msjltype").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.hId.maint.doctypeId.doctype.code", ">=", ReadPropMap("Msjltype")));
			if(!ReadPropMap("Mejltype").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.hId.maint.doctypeId.doctype.code", "<=", ReadPropMap("Mejltype")));

			if(ConvertLib.toBoolean( ReadPropMap("Selexp")))
			appendConds.add( MacUtil.simpleCond( "mfct.postStatus", "=", "U"));
			if(ConvertLib.toBoolean( ReadPropMap("Selexnp")))
			appendConds.add( MacUtil.simpleCond( "mfct.postStatus", "=", "P"));

			if(ConvertLib.toBoolean( ReadPropMap("Selexdr")))
			appendConds.add( MacUtil.simpleCond( "mfct.c_d", "=", "1"));
			if(ConvertLib.toBoolean( ReadPropMap("Selexcr")))
			appendConds.add( MacUtil.simpleCond( "mfct.c_d", "=", "-1"));

			if(!ReadPropMap("Msdate").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.tDate", ">=", ReadPropMap("Msdate")));
			if(!ReadPropMap("Medate").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.tDate", "<=", ReadPropMap("Medate")));

			if(!ReadPropMap("Msrate").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.rate", ">=", ReadPropMap("Msrate")));
			if(!ReadPropMap("Merate").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.rate", "<=", ReadPropMap("Merate")));

			if(!ReadPropMap("Msamt").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.amt", ">=", ReadPropMap("Msamt")));
			if(!ReadPropMap("Meamt").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.amt", "<=", ReadPropMap("Meamt")));

			if(!ReadPropMap("Msrefno").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.refNo", ">=", ReadPropMap("Msrefno")));
			if(!ReadPropMap("Merefno").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.refNo", "<=", ReadPropMap("Merefno")));

			if(!ReadPropMap("Msaccno").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.accId.account.code", ">=", ReadPropMap("Msaccno")));
			if(!ReadPropMap("Meaccno").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.accId.account.code", "<=", ReadPropMap("Meaccno")));

			if(!ReadPropMap("Mscur").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.curId.cur.code", ">=", ReadPropMap("Mscur")));
			if(!ReadPropMap("Mecur").isEmpty()) 
			appendConds.add( MacUtil.simpleCond( "mfct.curId.cur.code", "<=", ReadPropMap("Mecur")));
			
			// Listdtype and Listctype are zero-based positions in the AI type table, whose rows
			// start at 1, hence the +1. Example: Listdtype=2 reads the name in row 3. Both names
			// are looked up even when no debtor or creditor range is given.
			SqlTable aiTypeTable = MfcFormulaParam.getAITypeTable(); 
			int dtypeIndex = ConvertLib.toInteger( ReadPropMap("Listdtype"));
			int ctypeIndex = ConvertLib.toInteger( ReadPropMap("Listctype"));
			String dtype = ConvertLib.toString(aiTypeTable.getValue(dtypeIndex+1, "name"));
			String ctype = ConvertLib.toString(aiTypeTable.getValue(ctypeIndex+1, "name"));
			
			// A debtor bound also restricts the AI type to dtype, and with both bounds set the
			// same type test is added twice. The creditor blocks below do the same with ctype.
			if(!ReadPropMap("Msdebtor").isEmpty()) {
				appendConds.add( MacUtil.simpleCond( "mfct.cusId.dAICode.code", ">=", ReadPropMap("Msdebtor")));
				appendConds.add( MacUtil.simpleCond( "mfct.cusId.dAICode.AIType", "=", dtype));
			}
			if(!ReadPropMap("Medebtor").isEmpty()) {
				appendConds.add( MacUtil.simpleCond( "mfct.cusId.dAICode.code", "<=", ReadPropMap("Medebtor")));
				appendConds.add( MacUtil.simpleCond( "mfct.cusId.dAICode.AIType", "=", dtype));
			}
			
			if(!ReadPropMap("Mscreditor").isEmpty()) {
				appendConds.add( MacUtil.simpleCond( "mfct.venId.cAICode.code", ">=", ReadPropMap("Mscreditor")));
				appendConds.add( MacUtil.simpleCond( "mfct.venId.cAICode.AIType", "=", ctype));
			}
			if(!ReadPropMap("Mecreditor").isEmpty()) {
				appendConds.add( MacUtil.simpleCond( "mfct.venId.cAICode.code", "<=", ReadPropMap("Mecreditor")));
				appendConds.add( MacUtil.simpleCond( "mfct.venId.cAICode.AIType", "=", ctype));
			}
			
			if(!ReadPropMap("Msdep").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.cnDeptId.dept.code", ">=", ReadPropMap("Msdep")));
			if(!ReadPropMap("Medep").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.cnDeptId.dept.code", "<=", ReadPropMap("Medep")));

			if(!ReadPropMap("Msstaff").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.staffId.staff.code", ">=", ReadPropMap("Msstaff")));
			if(!ReadPropMap("Mestaff").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.staffId.staff.code", "<=", ReadPropMap("Mestaff")));

			if(!ReadPropMap("Mspro").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.proId.pro.code", ">=", ReadPropMap("Mspro")));
			if(!ReadPropMap("Mepro").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.proId.pro.code", "<=", ReadPropMap("Mepro")));

			if(!ReadPropMap("Msvirdept").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.virDeptId.virdept.code", ">=", ReadPropMap("Msvirdept")));
			if(!ReadPropMap("Mevirdept").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.virDeptId.virdept.code", "<=", ReadPropMap("Mevirdept")));

			if(!ReadPropMap("Msslm").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.slmId.settlemth.code", ">=", ReadPropMap("Msslm")));
			if(!ReadPropMap("Meslm").isEmpty())
			appendConds.add( MacUtil.simpleCond( "mfct.slmId.settlemth.code", "<=", ReadPropMap("Meslm")));

			// AI codes 1 to numAICode each get an optional range, applied only when that code is
			// visible for beId. Because of the && order, visibility is consulted only for a filled
			// bound.
			Map<Integer, Boolean> visibleMap = MacUtil.getIfAICodeVisible( beId);
			for(int i=1; i<=ErpStaticVar.AICode.numAICode.intValue(); i++) {
				String aicode = "mfct.AI" + i + ".v_aicode" + i + ".code";
				if(!ReadPropMap("Msai" + i).isEmpty() && visibleMap.get(i)) {
					appendConds.add( MacUtil.simpleCond( aicode, ">=", ReadPropMap("Msai" + i)));
				}
				if(!ReadPropMap("Meai" + i).isEmpty() && visibleMap.get(i)) {
					appendConds.add( MacUtil.simpleCond( aicode, "<=", ReadPropMap("Meai" + i)));
				}
			}
			
			return appendConds;
		}

	/**
	 * Collects the extra field paths passed to the search, one per true Sel* flag, in the fixed
	 * order below; a false or missing flag adds nothing.
	 */
	private static List<String> genTExtraField(long beId) {
		List<String> extraFieldList = new ArrayList();
		
		if(ConvertLib.toBoolean( ReadPropMap("SelJlno")))
			extraFieldList.add("mfct.hId.maint.code");
			if(ConvertLib.toBoolean( ReadPropMap("Selapv")))
				extraFieldList.add("mfct.hId.maint.status");	
			if(ConvertLib.toBoolean( ReadPropMap("SelYEP")))
				extraFieldList.add("mfct.hId.maint.yearEndVoucher");	
			if(ConvertLib.toBoolean( ReadPropMap("SelJltype")))
				extraFieldList.add("mfct.hId.maint.doctypeId.doctype.code");	
					
			if(ConvertLib.toBoolean( ReadPropMap("SelAccno")))
				extraFieldList.add("mfct.accId.account.code");	
			if(ConvertLib.toBoolean( ReadPropMap("SelAccDesc")))
				extraFieldList.add("mfct.accId.account.desc");	
			if(ConvertLib.toBoolean( ReadPropMap("SelbDesc")))
				extraFieldList.add("mfct.accDesc");	

			if(ConvertLib.toBoolean( ReadPropMap("SeltDate")))
				extraFieldList.add("mfct.tDate");	
					
			if(ConvertLib.toBoolean( ReadPropMap("SelCur")))
				extraFieldList.add("mfct.curId.cur.code");	
			if(ConvertLib.toBoolean( ReadPropMap("Selrate")))
				extraFieldList.add("mfct.rate");	
			if(ConvertLib.toBoolean( ReadPropMap("SelCD")))
				extraFieldList.add("mfct.c_d");	
			if(ConvertLib.toBoolean( ReadPropMap("SelAmt")))
				extraFieldList.add("mfct.amt");	
	
			// retrieveTData derives dramt and cramt from domAmt and c_d, so either flag fetches
			// both fields. c_d is added only if SelCD has not already added it, so the path
			// appears once.
			if(ConvertLib.toBoolean( ReadPropMap("SelDramt"))
					|| ConvertLib.toBoolean( ReadPropMap("SelCramt"))) { 
				if(!extraFieldList.contains("mfct.c_d")) {
					extraFieldList.add("mfct.c_d");
				}
				extraFieldList.add("mfct.domAmt");
			}
			
			if(ConvertLib.toBoolean( ReadPropMap("SelDrtype")))
				extraFieldList.add("mfct.debtorType");	

			if(ConvertLib.toBoolean( ReadPropMap("SelCus")))
				extraFieldList.add("mfct.cusId.dAICode.code");	
			if(ConvertLib.toBoolean( ReadPropMap("SelCrtype")))
				extraFieldList.add("mfct.creditorType");	
			if(ConvertLib.toBoolean( ReadPropMap("SelVen")))
				extraFieldList.add("mfct.venId.cAICode.code");	

			if(ConvertLib.toBoolean( ReadPropMap("SelDept")))
				extraFieldList.add("mfct.cnDeptId.dept.code");	
			if(ConvertLib.toBoolean( ReadPropMap("SelStaff")))
				extraFieldList.add("mfct.staffId.staff.code");	
			if(ConvertLib.toBoolean( ReadPropMap("SelPro")))
				extraFieldList.add("mfct.proId.pro.code");	
			if(ConvertLib.toBoolean( ReadPropMap("SelVirdept")))
				extraFieldList.add("mfct.virDeptId.virdept.code");	
					
			if(ConvertLib.toBoolean( ReadPropMap("SelPayee")))
				extraFieldList.add("mfct.payee");	

			if(ConvertLib.toBoolean( ReadPropMap("SelCheDate")))
				extraFieldList.add("mfct.chequeDate");	
			if(ConvertLib.toBoolean( ReadPropMap("SelCheNo")))
				extraFieldList.add("mfct.chequeNo");	
					
			if(ConvertLib.toBoolean( ReadPropMap("SelRefno")))
				extraFieldList.add("mfct.refNo");	

			if(ConvertLib.toBoolean( ReadPropMap("SelSlm")))
				extraFieldList.add("mfct.slmId.settlemth.code");	

			if(ConvertLib.toBoolean( ReadPropMap("SelBankSli")))
				extraFieldList.add("mfct.bankSlipNo");	

			if(ConvertLib.toBoolean( ReadPropMap("SelTDesc")))
				extraFieldList.add("mfct.particular");	
					
			if(ConvertLib.toBoolean( ReadPropMap("Selpost")))
				extraFieldList.add("mfct.postStatus");	

			// Same visibility rule as in genTFormatCond: an AI code column is requested only when
			// its SelAi flag is true and the code is visible for beId.
			Map<Integer, Boolean> visibleMap = MacUtil.getIfAICodeVisible( beId);
			for(int i=1; i<=ErpStaticVar.AICode.numAICode.intValue(); i++) {
				if(ConvertLib.toBoolean( ReadPropMap("SelAi" + i)) && visibleMap.get(i)) {
					extraFieldList.add("mfct.AI" + i + ".v_aicode" + i + ".code"); 						
				}
			}
			return extraFieldList;
	}
	
    /**
     * Copies srcTable into a new table with alias-prefixed column names rewritten, using the
     * search's table-to-alias map inverted to alias-to-table. A field named alias_col keeps just
     * col when the alias is the source table. For other tables it becomes the last path segment
     * plus col capitalized, and it keeps its whole name when the prefix is no known alias.
     * Example: with alias t2 for mfct.accId.account, t2_desc__lang becomes accountDesc__lang and
     * then accountDesc. When searchName has no search info, the result has no fields and no rows.
     */
    public static SqlTable resetLookupTableField(final String searchName, final SqlTable srcTable) {

        final SqlTable myTable = new SqlTable();

        final StSearchInfo info = CawGlobal.getSearchInfo(searchName);
        if (info != null) {

            final Map<String, String> tableAlias = info.getTableAlias();
            final Map<String, String> aliasTable = new HashMap<String, String>();
            for (final Map.Entry<String, String> entry : tableAlias.entrySet()) {
                aliasTable.put(entry.getValue(), entry.getKey());
            }

            final Map<String, String> fieldMap = new LinkedHashMap<String, String>();
            // Fields without any "_" keep their names. fieldMap records source name to new name,
            // in field order, for the row copy below.
            for (final SqlTableField field : srcTable.getFields()) {
                final SqlTableField thisField = ClassLib.copyObject(field);

                if (field.getName().contains("_")) {
                    final String alias = field.getName().substring(0, field.getName().indexOf("_"));
                    // a name whose prefix is no alias of the search (c_d) is a column of its own
                    String fieldName = aliasTable.containsKey(alias) ? field.getName().substring(field.getName().indexOf("_") + 1) : field.getName();

                    // is real field & need to handle alias prefix
                    if (!MacUtil.isIn(fieldName, new String[]{"curId"}) && aliasTable.containsKey(alias) &&
                            !aliasTable.get(alias).equals(info.getSrcSt())) {

                        // Only the last dot-separated segment of the table path becomes the
                        // prefix, e.g. account from mfct.accId.account.
                        final String[] tables = aliasTable.get(alias).split("\\.");
                        final String tableName = tables[tables.length - 1];

                        // The curId exclusion above means a field such as t2_curId keeps the plain
                        // name curId instead of gaining a table prefix.
                        fieldName = tableName + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    }

                    if (fieldName.endsWith("__lang")) {
                        fieldName = fieldName.substring(0, fieldName.length() - 6);
                    }

                    thisField.setName(fieldName);
                }

                myTable.addField(thisField);
                fieldMap.put(field.getName(), thisField.getName());
            }

            // Rows are 1-based in both tables. addRow returns the index of the appended row, and
            // each source row is copied cell by cell through fieldMap.
            for (int rec = 1; rec <= srcTable.size(); rec++) {
                final int i = myTable.addRow();

                for (final String srcField : fieldMap.keySet()) {
                    final String tarField = fieldMap.get(srcField);

                    myTable.setValue(i, tarField, srcTable.getValue(rec, srcField));
                }
            }
        }

        return myTable;
    }
}
