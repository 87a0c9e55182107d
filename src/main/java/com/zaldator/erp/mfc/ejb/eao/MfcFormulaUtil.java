/*
 * Turns report formula strings into SQL. Each formula is split into named parameters in the shared
 * PropMap. genCriteria flattens them into a quoted argument list for a stored procedure, while
 * calcFormula2 turns each formula into summed selects, joined with union all and passed to
 * mfc_macacc_t2. Many genTFormat* helpers, isBalance and both genOpFormat* builders read PropMap,
 * so they see only the formula parsed last under the class lock. In calcFormula2 each formula's
 * lookups run in a fixed order, because genTFormatSql reads the ids, dates and map entries the
 * earlier steps store. Lookups are memoised in maps the caller passes in, and calcFormula2 can
 * save them to ErpXmlCache under a cache key.
 */
package com.zaldator.erp.mfc.ejb.eao;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members. The two methods that clear and refill PropMap, genCriteria and
 * calcFormula2, are synchronized on the class, so only one parse at a time writes it.
 */
public class MfcFormulaUtil {

	// one formula's parameters, shared by all calls: genCriteria and calcFormula2 fill and read it under the class's lock
	private static Hashtable<String, String> PropMap = new Hashtable<String, String>();

	/**
	 * Walks the text as a run of name(value) pairs and hands each pair to assignVariablesT, adding
	 * to PropMap without clearing it. When "Mfc(" appears, the text is cut to start five
	 * characters after where that prefix begins and loses its last two characters. A value can't
	 * hold ")" because the first ")" after "(" closes it: com(A01)pertype(2) yields (com, A01),
	 * then (pertype, 2). A leftover of one character ends the loop, while a leftover with no "("
	 * makes substring throw.
	 */
	private static void parseFormulaT(String formula) {
		int sPtr = 0;
		String tempstr = formula;
		if (tempstr.contains("Mfc(")) {
			int index = tempstr.indexOf("Mfc(") + 5;
			tempstr = tempstr.substring(index, tempstr.length() - 2);
		}
		while (tempstr.length() > (sPtr + 1)) {
			int startpos = tempstr.indexOf("(", sPtr);
			int endpos = tempstr.indexOf(")", startpos);
			String funcname = tempstr.substring(sPtr, startpos);
			String paraname = tempstr.substring(startpos + 1, endpos);
			sPtr = endpos + 1;
			assignVariablesT(funcname, paraname);
		}
	}

	/**
	 * Stores one pair in PropMap according to the kind the parameter table gives for the name; a
	 * name missing from the table stores nothing. Text after the first "_" of the name is the
	 * operator. So cus_3(C1,C2) stores Mscus=C1,C2 and Opcus=3 but no Mecus, while dep(D1->D9)
	 * stores Msdep=D1, Medep=D9 and an empty Opdep.
	 */
	private static void assignVariablesT(String funcname, String paraname) {
		String op = "";
		if (funcname.contains("_")) {
			op = funcname.substring(funcname.indexOf("_") + 1);
			funcname = funcname.substring(0, funcname.indexOf("_"));
		}
		SqlTable param = MfcFormulaParam.getParamTable();
		for (int i = 1; i <= param.size(); i++) {
			if (param.getString(i, "name").equals(funcname)) {
				// a/c is stored raw whatever type the table lists for it; genTFormatAcc later
				// splits it on ";" and "->" itself.
				if (param.getString(i, "type").equals("text_sig") || funcname.equals("a/c")) {
					PropMap.put(funcname, paraname);
				} else if (param.getString(i, "type").equals("text_mul")) {
					PropMap.put("Ms" + funcname, getFrom(paraname));
					PropMap.put("Op" + funcname, op);
					// The upper bound is stored only for an empty or "1" operator. For any other
					// operator the Me key stays absent, so ReadPropMap gives "" for it.
					if (op.equals("") || op.equals("1")) {
						PropMap.put("Me" + funcname, getTo(paraname));
					}
				} else if (param.getString(i, "type").equals("chkbox")) {
					// A value other than Y or N leaves the key unset, which getInt later reads as
					// 0.
					if (paraname.equals("Y")) {
						PropMap.put(funcname, "1");
					} else if (paraname.equals("N")) {
						PropMap.put(funcname, "0");
					}
				} else if (param.getString(i, "type").equals("combox")) {
					// Integer.valueOf normalises the number, so "02" is stored as "2"; a
					// non-numeric value throws NumberFormatException.
					PropMap.put(funcname, Integer.valueOf(paraname).toString());
				}
				// The first row whose name matches ends the search, so a repeated name further
				// down the table is never reached.
				break;
			}
		}
	}

	/**
	 * Splits at the first "->": for A10->A99, getFrom gives A10 and getTo gives A99. Without the
	 * arrow both return the whole value, so a single code becomes a range of one.
	 */
	private static String getFrom(String paraname) {
		if (paraname.contains("->")) {
			return paraname.substring(0, paraname.indexOf("->"));
		} else {
			return paraname;
		}
	}

	/**
	 * Skips the two arrow characters and returns the rest; see getFrom for the case with no arrow.
	 */
	private static String getTo(String paraname) {
		if (paraname.contains("->")) {
			return paraname.substring(paraname.indexOf("->") + 2);
		} else {
			return paraname;
		}
	}

	/**
	 * Gives "" for a key the last parse didn't set. Callers therefore test for emptiness rather
	 * than null, and getInt turns a missing number into 0.
	 */
	private static String ReadPropMap(String key) {
		if (PropMap.containsKey(key)) {
			return PropMap.get(key).toString();
		}
		return "";
	}

	/**
	 * Escapes a value for a single-quoted SQL literal by doubling backslashes, then single quotes:
	 * O'K\ becomes O''K\\. Callers still write the surrounding quotes themselves.
	 */
	private static String sqlText(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Falls back to altern only for an empty string; a non-empty value is returned unchecked, in
	 * whatever form the formula gave it.
	 */
	private static String getDate(String datetar, String altern) {
		if (datetar.isEmpty()) {
			return altern;
		}
		return datetar;
	}

	/**
	 * Empty means 0; anything else must be a plain integer, or Integer.valueOf throws
	 * NumberFormatException.
	 */
	private static int getInt(String value) {
		if (value.isEmpty()) {
			return 0;
		}
		return Integer.valueOf(value);
	}
	
	/**
	 * ALLYESNO maps "1" to 1, "2" to 0, and anything else (empty included) to 2. CRP gives 1 only
	 * for "1" and -1 otherwise. An unset crp therefore counts as -1, which genTFormatSql turns
	 * into a negated amount.
	 */
	private static int getInt(String value, String type) {
		if (type.equals("ALLYESNO")) {
			if (value.equals("1")) {
				return 1;
			} else if (value.equals("2")) {
				return 0;
			} else {
				return 2;
			}
		} else if (type.equals("CRP")) {
			if (value.equals("1")) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return getInt(value);
		}
	}
	
	/**
	 * Builds the parenthesised argument list of a stored procedure call from one formula. PropMap
	 * is cleared, refilled and escaped in place first, then the values are written in a fixed
	 * order the procedure must match. Strings go in single quotes and numbers go bare, and each
	 * append opens by closing the previous quoted value. A formula holding only com(A01) gives
	 * (uId , 'A01', '', ..., with every unset number 0 and unset dates at their defaults.
	 */
	public static synchronized String genCriteria(long uId, String formula) {
		PropMap.clear();
		parseFormulaT(formula);
		// Values are escaped here once, so the appends below quote them without calling sqlText
		// again; setValue writes straight into the Hashtable entry.
		for (Map.Entry<String, String> entry : PropMap.entrySet()) {
			entry.setValue(sqlText(entry.getValue()));
		}

		// The as-at date defaults to the server's current day, formatted yyyyMMdd.
		String today = DateFormatLib.date2Str(DateLib.getCurDate(), "yyyyMMdd");
		
		StringBuilder bf = new StringBuilder();
		bf.append("(" + uId);
		bf.append(" , '" + ReadPropMap("com"));
		bf.append("', '" + ReadPropMap("a/c"));
		// Ten accgp triples are written in the order Ms, Me, Op. An unset level yields three empty
		// strings, so the argument count never depends on the formula.
		for (int i = 1; i <= 10; i++) {
			bf.append("', '" + ReadPropMap("Msaccgp" + i) + "', '" + ReadPropMap("Meaccgp" + i) + "', '" + ReadPropMap("Opaccgp" + i));
		}
		// Unset numeric parameters become 0 through getInt; a non-numeric one throws
		// NumberFormatException and no list is returned.
		bf.append("',  " + getInt(ReadPropMap("pertype")));
		bf.append(" ,  " + getInt(ReadPropMap("valuetype")));
		bf.append(" ,  " + getInt(ReadPropMap("btype")));
		bf.append(" ,  " + getInt(ReadPropMap("perftype")));
		bf.append(" ,  " + getInt(ReadPropMap("perttype")));
		bf.append(" , '" + getDate(ReadPropMap("pdat"), today));
		bf.append("', '" + ReadPropMap("accper"));
		bf.append("', '" + getDate(ReadPropMap("Msudat"), "19000101"));
		bf.append("', '" + getDate(ReadPropMap("Meudat"), "99991231"));
		bf.append("', '" + ReadPropMap("cur"));
		bf.append("', '" + ReadPropMap("repext"));
		bf.append("',  " + getInt(ReadPropMap("exa")));
		bf.append(" ,  " + getInt(ReadPropMap("exna")));
		bf.append(" ,  " + getInt(ReadPropMap("exp")));
		bf.append(" ,  " + getInt(ReadPropMap("exup")));
		bf.append(" ,  " + getInt(ReadPropMap("exye")));
		// crp goes through the CRP rule, so the procedure receives it as 1 or -1, never 0.
		bf.append(" ,  " + getInt(ReadPropMap("crp"), "CRP"));
		bf.append(" , '" + ReadPropMap("Msdep") + "', '" + ReadPropMap("Medep") + "', '" + ReadPropMap("Opdep"));
		bf.append("', '" + ReadPropMap("Mscus") + "', '" + ReadPropMap("Mecus") + "', '" + ReadPropMap("Opcus"));
		bf.append("', '" + ReadPropMap("Msven") + "', '" + ReadPropMap("Meven") + "', '" + ReadPropMap("Opven"));
		bf.append("', '" + ReadPropMap("Mspro") + "', '" + ReadPropMap("Mepro") + "', '" + ReadPropMap("Oppro"));
		bf.append("', '" + ReadPropMap("Msstaff") + "', '" + ReadPropMap("Mestaff") + "', '" + ReadPropMap("Opstaff"));
		bf.append("', '" + ReadPropMap("Msvirdept") + "', '" + ReadPropMap("Mevirdept") + "', '" + ReadPropMap("Opvirdept"));
		bf.append("', '" + ReadPropMap("Mssvirdept") + "', '" + ReadPropMap("Mesvirdept") + "', '" + ReadPropMap("Opsvirdept"));
		bf.append("', '" + ReadPropMap("Msregion") + "', '" + ReadPropMap("Meregion") + "', '" + ReadPropMap("Opregion"));
		bf.append("', '" + ReadPropMap("Msseries") + "', '" + ReadPropMap("Meseries") + "', '" + ReadPropMap("Opseries"));
		bf.append("', '" + ReadPropMap("Msslm") + "', '" + ReadPropMap("Meslm") + "', '" + ReadPropMap("Opslm"));
		bf.append("', '" + ReadPropMap("Msjlno") + "', '" + ReadPropMap("Mejlno") + "', '" + ReadPropMap("Opjlno"));
		bf.append("', '" + ReadPropMap("Msjltype") + "', '" + ReadPropMap("Mejltype") + "', '" + ReadPropMap("Opjltype"));
		bf.append("', '" + getDate(ReadPropMap("Mscdat"), "19000101"));
		bf.append("', '" + getDate(ReadPropMap("Mecdat"), "99991231"));
		// The thirty ai triples keep the same Ms, Me, Op order as the accgp ones.
		for (int i = 1; i <= 30; i++) {
			bf.append("', '" + ReadPropMap("Msai" + i) + "', '" + ReadPropMap("Meai" + i) + "', '" + ReadPropMap("Opai" + i));
		}
		// the voucher's module (a2), its source document (a3, in the main table of module a2), intercompany type (a1),
		// target entity (tibe), from / to vouchers (fijl, tijl) and date (tidat), as genTFormatSql filters them
		for (String para : new String[]{"a1", "a2", "a3", "tibe", "fijl", "tijl"}) {
			bf.append("', '" + ReadPropMap("Ms" + para) + "', '" + ReadPropMap("Me" + para) + "', '" + ReadPropMap("Op" + para));
		}
		// The main table of the a2 module is sent only when Msa2 is set and Opa2 reads as 0 (empty
		// counts as 0), which is the single-module "=" case. A module that CawGlobal doesn't find
		// sends an empty string as well.
		Module a3Module = ReadPropMap("Msa2").isEmpty() || getInt(ReadPropMap("Opa2")) != 0 ? null : CawGlobal.getModule(ReadPropMap("Msa2"));
		bf.append("', '" + (a3Module == null ? "" : a3Module.getMainTable()));
		bf.append("', '" + getDate(ReadPropMap("Mstidat"), "19000101"));
		bf.append("', '" + getDate(ReadPropMap("Metidat"), "99991231"));
		// Closes the last quoted value and the list.
		bf.append("')");
		return bf.toString();
	}

	public static String calcFormula(long uId, String formulas, String procedureName) {
		String[] splits = formulas.split("@_@");
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < splits.length; i++) {
			// genCriteria takes the class lock for each formula, so one formula's parse and
			// argument list are never interleaved with another call's.
			String sql = "CALL " + procedureName + genCriteria(uId, splits[i]) + "@_@";
			buf.append(sqlText(sql));
		}
		
		StringBuilder sb = new StringBuilder("0");
		MacSearchLocal search = MacEJBLib.getMacSearchEJB();
		if(search != null) {
			SqlTable virDeptTable = search.searchData(0L, "core_virDept", true);
			for(int rec = 1; rec <= virDeptTable.size(); rec++) {
				sb.append("," + virDeptTable.getLong(rec, "id"));
			}
		}
		
		return "CALL mfc_macacc_xml(" + uId + ", '" + sb.toString() + "', '" + buf.toString() + "')";
	}
	
	/**
	 * Returns one CALL mfc_macacc_t2 whose argument is a union of summed selects, with one or more
	 * rows per formula, each carrying its formula's mfcId. Lookups for currencies, accounts, dates
	 * and the rest are memoised in the maps below across all formulas of the call. When cacheKey
	 * is given, the maps are saved afterwards. The method is synchronized because each formula is
	 * parsed into the shared PropMap.
	 */
	public static synchronized String calcFormula2(long uId, String cacheKey, String formulas) {
		MacSearchLocal search = MacEJBLib.getMacSearchEJB();
		SearchLocal search2 = MacEJBLib.getSearchEJB();
		
		HashMap<String, Long> beMap = new HashMap<>();
		// Maps each entity code returned by mfc_info to its id. A formula's com is matched against
		// these codes, so an entity missing here yields only a zero row for that formula.
		SqlTable beTable = CawDs.getSqlResult("CALL mfc_info(0, " + uId + ")");
		for(int rec = 1; rec <= beTable.size(); rec++) {
			beMap.put(beTable.getValueStr(rec, "code"), beTable.getLong(rec, "id"));
		}
		
		StringBuilder buBuf = new StringBuilder("0");
		// buIds starts with 0 and lists every virtual-department id the search returns;
		// genTFormatSql filters virDeptId in this list.
		SqlTable virDeptTable = search.searchData(0L, "core_virDept", true);
		for(int rec = 1; rec <= virDeptTable.size(); rec++) {
			buBuf.append("," + virDeptTable.getLong(rec, "id"));
		}
		String buIds = buBuf.toString();
		String today = DateFormatLib.date2Str(DateLib.getCurDate(), "yyyyMMdd");
		
		int mfcId = 0;
		StringBuilder mfcSql = new StringBuilder();
		// These three per-entity maps last only for this call; the String maps below are the ones
		// restored from and saved to the cache.
		HashMap<Long, String> beDomCurMap = new HashMap<>();
		HashMap<Long, String> beAmtDeciMap = new HashMap<>();
		HashMap<Long, String> bePrdTypeMap = new HashMap<>();
		HashMap<String, String> curMap = new HashMap<>();
		HashMap<String, String> accMap = new HashMap<>();
		HashMap<String, String> natMap = new HashMap<>();
		HashMap<String, String> sbuMap = new HashMap<>();
		HashMap<String, String> dateMap = new HashMap<>();
		HashMap<String, String> gptDateMap = new HashMap<>();
		HashMap<String, String> repextMap = new HashMap<>();
		HashMap<String, String> repextAccMap = new HashMap<>();
		HashMap<String, String> repextPrdMap = new HashMap<>();
		HashMap<String, String> repextAmtMap = new HashMap<>();
		HashMap<String, String> closeRateMap = new HashMap<>();
		
		// When the cache test passes and yields a JSONObject, each map is rebuilt from its JSON
		// text; any other object leaves the maps empty.
		if(!StringLib.isEmpty(cacheKey) && !ErpXmlCache.getInstance().isCacheKeyExists("mfc_mfcFormulaMaps", cacheKey)) {
			Object mfcFormulaMaps = ErpXmlCache.getInstance().getCacheObject("mfc_mfcFormulaMaps", cacheKey);
			if(mfcFormulaMaps != null && mfcFormulaMaps instanceof JSONObject) {
				JSONObject mapObj = (JSONObject) mfcFormulaMaps;
				curMap = MacJSONUtil.jsonToObject(mapObj.getString("curMap"), HashMap.class);
				accMap = MacJSONUtil.jsonToObject(mapObj.getString("accMap"), HashMap.class);
				natMap = MacJSONUtil.jsonToObject(mapObj.getString("natMap"), HashMap.class);
				sbuMap = MacJSONUtil.jsonToObject(mapObj.getString("sbuMap"), HashMap.class);
				dateMap = MacJSONUtil.jsonToObject(mapObj.getString("dateMap"), HashMap.class);
				gptDateMap = MacJSONUtil.jsonToObject(mapObj.getString("gptDateMap"), HashMap.class);
				repextMap = MacJSONUtil.jsonToObject(mapObj.getString("repextMap"), HashMap.class);
				repextAccMap = MacJSONUtil.jsonToObject(mapObj.getString("repextAccMap"), HashMap.class);
				repextPrdMap = MacJSONUtil.jsonToObject(mapObj.getString("repextPrdMap"), HashMap.class);
				repextAmtMap = MacJSONUtil.jsonToObject(mapObj.getString("repextAmtMap"), HashMap.class);
				closeRateMap = MacJSONUtil.jsonToObject(mapObj.getString("closeRateMap"), HashMap.class);
			}
		}
		
		mfcSql.append("select 1 as mfcId, 0 as amt");
		// The length test below always passes because the seed row is already in mfcSql. So the
		// first formula gets mfcId 1 (sharing it with the zero seed row) and the nth formula gets
		// n, in split order.
		for(String formula : formulas.split("@_@")) {
			PropMap.clear();
			parseFormulaT(formula);
			if(mfcSql.length() > 0) { 
				mfcId++; 
				mfcSql.append(" union all "); 
			}
			// Everything below runs only for a known entity code. Its order matters because
			// genTFormatSql reads the ids, dates and gptDateMap entries computed here.
			if(beMap.containsKey(ReadPropMap("com"))) {
				long beId = beMap.get(ReadPropMap("com"));
				long domCurId = Long.valueOf(genTFormatBeMap(beId, "domCurId", beDomCurMap));
				int amtDeci = Integer.valueOf(genTFormatBeMap(beId, "amtDeci", beAmtDeciMap));
				String accPrdType = genTFormatBeMap(beId, "accPrdType", bePrdTypeMap);
				// The cur code is looked up without an entity filter (beId 0). An unset or unknown
				// code gives 0 and then the domestic currency, which makes every amount expression
				// use domAmt directly.
				long curId = genTFormatLookup(0L, "cur", "cur", curMap);
				if (curId == 0L) { curId = domCurId; }
				String dates = genTFormatDate(beId, today, dateMap);
				// genTFormatDate returns "start_end" in yyyyMMdd; the 19000101 pair is used only
				// if it returned an empty string.
				String sDate = "19000101", eDate = "19000101";
				if(!StringLib.isEmpty(dates)) {
					String[] splits = dates.split("_");
					sDate = splits[0];
					eDate = splits[1];
				}
				
				// Must run before genTFormatSql: in balance mode that method reads the gptDate and
				// extgptDate entries this call stores for beId and eDate.
				genTFormatGptDate(beId, eDate, gptDateMap);
				
				// ackey matches the key genTFormatAcc writes to natMap, so the rate kind of the
				// formula's accounts is picked up. With no a/c no entry exists, and close_avg_spec
				// keeps all three kinds allowed.
				String ackey = beId + "_" + ReadPropMap("a/c");
				String accIds = genTFormatAcc(beId, accMap, natMap);
				String sbuIds = genTFormatSBU(beId, sbuMap);
				String exRateType = "close_avg_spec";
				if(!ackey.isEmpty() && natMap.containsKey(ackey)) {
					exRateType = natMap.get(ackey);
				}
				
				// genTFormatRepext always leaves a "" entry meaning no repext (id 0, account 0, no
				// periods), so the lookups below find a value whether or not repext is set.
				genTFormatRepext(beId, repextMap, repextAccMap, repextPrdMap);
				long repexId = Long.valueOf(repextMap.get(ReadPropMap("repext").isEmpty() ? "" : beId + "_" + ReadPropMap("repext")));
				long repexAccId = Long.valueOf(repextAccMap.get(repexId + ""));
				String repextPrd = repextPrdMap.get(repexId + "");
				
				// The close rate is fetched only when close may apply or a foreign-currency repext
				// amount follows. Otherwise it stays 0.0, which genTFormatSql turns into a zero
				// close amount for a foreign currency.
				double closeRate = 0.0;
				if (exRateType.contains("close") || (repexId != 0L && curId != domCurId)) {
					closeRate = genTFormatCloseRate(curId, domCurId, eDate, closeRateMap);
				}
				
				mfcSql.append(genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, search2, false));
				// For a repext with a foreign currency, the repext amount from genTFormatRepextAmt
				// is subtracted as an extra row under the same mfcId. For example, 125.5 for
				// formula 3 adds select 3 as mfcId, -125.5 as amt.
				if(repexId != 0L && curId != domCurId) {
					double repextAmt = genTFormatRepextAmt(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, repexAccId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, repextAmtMap,search2);
					if(repextAmt != 0.0) {
						mfcSql.append(" union all ");
						mfcSql.append("select " + mfcId + " as mfcId, -" + repextAmt + " as amt");
					}
				}
			}
			else {
				// An unknown or unset com contributes a zero row, so each formula's mfcId still
				// gets a row.
				mfcSql.append("select " + mfcId + " as mfcId, 0 as amt");
			}
		}
		
		// Saves the String maps as JSON strings under the cache key, including lookups made during
		// this call.
		if(!StringLib.isEmpty(cacheKey)) {
			JSONObject mapObj = new JSONObject();
			mapObj.put("curMap", MacJSONUtil.objectToJson(curMap));
			mapObj.put("accMap", MacJSONUtil.objectToJson(accMap));
			mapObj.put("natMap", MacJSONUtil.objectToJson(natMap));
			mapObj.put("sbuMap", MacJSONUtil.objectToJson(sbuMap));
			mapObj.put("dateMap", MacJSONUtil.objectToJson(dateMap));
			mapObj.put("gptDateMap", MacJSONUtil.objectToJson(gptDateMap));
			mapObj.put("repextMap", MacJSONUtil.objectToJson(repextMap));
			mapObj.put("repextAccMap", MacJSONUtil.objectToJson(repextAccMap));
			mapObj.put("repextPrdMap", MacJSONUtil.objectToJson(repextPrdMap));
			mapObj.put("repextAmtMap", MacJSONUtil.objectToJson(repextAmtMap));
			mapObj.put("closeRateMap", MacJSONUtil.objectToJson(closeRateMap));
			ErpXmlCache.getInstance().putCache("mfc_mfcFormulaMaps", cacheKey, mapObj);
		}
		
		// The whole union is escaped as one literal for the procedure's single argument.
		return "CALL mfc_macacc_t2('" + sqlText(mfcSql.toString()) + "');";
	}
	
	/**
	 * Computes the repext amount for one entity and period. The select from genTFormatSql is built
	 * with loadRepextAmt true, which keeps only the entity, virtual-department, voided-voucher and
	 * date conditions. It is run at once, and the first row's amt is returned. It runs only when
	 * accIds is empty or contains repexAccId; otherwise the result is 0.0. Results are memoised in
	 * repextAmtMap.
	 */
	public static double genTFormatRepextAmt(int mfcId, long beId, String sDate, String eDate, String accIds, String buIds, String sbuIds, long curId, long domCurId, long repexId, long repexAccId, 
			String accPrdType, String repextPrd, String exRateType, double closeRate, int amtDeci, HashMap<String, String> gptDateMap, HashMap<String, String> repextAmtMap, SearchLocal search2) {
		double repextAmt = 0.0;
		boolean loadRepextAmt = false;
	
		if(!StringLib.isEmpty(accIds)) {
			for(String accId : accIds.split(",")) {
				// accIds holds numeric ids from genTFormatAcc, or "0" when no account matched, so
				// in that case only repexAccId 0 matches.
				if(Long.valueOf(accId) == repexAccId) {
					loadRepextAmt = true;
					break;
				}
			}
		}
		else { loadRepextAmt = true; }
		
		if(loadRepextAmt) {
			int perftype = getInt(ReadPropMap("perftype"));
			boolean exYearEnd = getInt(ReadPropMap("exye")) == 1;
			String mscdate = getDate(ReadPropMap("Mscdat"), "19000101");
			String mecdate = getDate(ReadPropMap("Mecdat"), "99991231");
			
			// Entity 4, perftype 0, dates S and E and currency 2 give 4_0_S_E_2, followed by the
			// period ids and true or false for exye. Perftype 4 adds the creation dates instead.
			String key = beId + "_" + perftype + "_" + sDate + "_" + eDate + "_" + curId;
			if(perftype == 0 || perftype == 2) {
				key += "_" + repextPrd + "_" + exYearEnd;
			}
			else if(perftype == 4) {
				key += "_" + mscdate + "_" + mecdate;
			}
			
			if(repextAmtMap.containsKey(key)) {
				return Double.valueOf(repextAmtMap.get(key));
			}
			
			String mfcSql = genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, search2, true);
			SqlTable myTable = CawDs.getResult("CALL mfc_macacc_t2('" + sqlText(mfcSql) + "');");
			if(myTable != null && myTable.size() > 0) {
				repextAmt = myTable.getValueNum(1, "amt");
			}
			// A zero result is cached too, so the query runs once per key even when nothing is
			// found.
			repextAmtMap.put(key, repextAmt + "");
		}
		return repextAmt;
	}
	
	/**
	 * Reads the last parsed formula: true only when valuetype reads 0 and none of Msjlno, Mejlno,
	 * Msslm and Meslm is set. genTFormatGptDate and genTFormatSql use it to switch to
	 * closed-period balances plus later lines.
	 */
	public static boolean isBalance() {
		// 額外選項; 0總帳, 1實時試算
		if(getInt(ReadPropMap("valuetype")) == 0) {
			// 未設定單號及結算方式條件
			if(StringLib.isEmpty(ReadPropMap("Msjlno") + ReadPropMap("Mejlno") + ReadPropMap("Msslm") + ReadPropMap("Meslm"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Memoises one per-entity value in the given map, keyed by beId only, so each mapType needs
	 * its own map; a shared map would return the first type's value for the others. An unknown
	 * mapType stores and returns "".
	 */
	public static String genTFormatBeMap(long beId, String mapType, HashMap<Long, String> beMap) {
		if(beMap.containsKey(beId)) {
			return beMap.get(beId);
		}
		
		String value = "";
		if(mapType.equals("domCurId")) {
			value = MacUtil.getDomCurId(beId) + "";
		}
		else if(mapType.equals("amtDeci")) {
			value = MacUtil.getAmtDecimal(beId) + "";
		}
		else if(mapType.equals("accPrdType")) {
			value = AccPeriodUtil.getMainAccountPeriodType(beId);
		}
		beMap.put(beId, value);
		return value;
	}
	
	/**
	 * Turns the code stored in PropMap under para into an id from tableName, memoised by code; an
	 * empty para returns 0 without a query. A code that matches no row is stored as 0, so the miss
	 * isn't queried again. A beId above 0 adds an entity filter, while the map key stays the code
	 * alone.
	 */
	public static long genTFormatLookup(long beId, String tableName, String para, HashMap<String, String> map) {
		long id = 0L;
		if(!ReadPropMap(para).isEmpty()) {
			String code = ReadPropMap(para);
			if(map.containsKey(code)) {
				id = Long.valueOf(map.get(code));
			}
			else {
				
				String sql = "select id from " + tableName + " where code = '" + sqlText(code) + "'";
				if(beId > 0L) {
					sql += " and beId = " + beId;
				}
				SqlTable myTable = CawDs.getResult(sql);
				if(myTable != null && myTable.size() > 0) {
					id = myTable.getLong(1, "id");
				}
				map.put(code, id + "");
			}
		}
		return id;
	}
	
	/**
	 * Resolves a/c into a comma list of account ids, and stores in natMap a summary of those
	 * accounts' exchange-rate kinds; both are keyed beId_a/c. Each ;-separated part is a code or a
	 * from->to range, so 1000->1999;2100 becomes (a.code between '1000' and '1999') or (a.code =
	 * '2100'). Matching accounts of the entity's chart set are taken together with the accounts
	 * listed under them in chacctree. An empty a/c returns "" and stores nothing.
	 */
	public static String genTFormatAcc(long beId, HashMap<String, String> accMap, HashMap<String, String> natMap) {
		String ids = "";
		if(!ReadPropMap("a/c").isEmpty()) {
			String code = beId + "_" + ReadPropMap("a/c");
			if(accMap.containsKey(code)) {
				ids = accMap.get(code);
			}
			else {
				StringBuilder buf = new StringBuilder();
				for(String accrange : ReadPropMap("a/c").split(";")) {
					if(buf.length() > 0) { buf.append(" or "); }
					if(accrange.contains("->")) {
						buf.append("(a.code between '" + sqlText(getFrom(accrange)) + "' and '" + sqlText(getTo(accrange)) + "')");								
					}
					else {
						buf.append("(a.code = '" + sqlText(accrange) + "')");
					}
				}
				
				long coaSetId = MacUtil.getCoaSetId(beId);
				StringBuilder sql = new StringBuilder();
				sql.append(" select a.id as accId, g.exRateTran ");
				sql.append(" from chacc as a, accnatureconfigt as g ");
				sql.append(" where a.id != 0 and a.coaSetId = " + coaSetId + " and (" + buf.toString() + ") ");
				sql.append(" and a.accNatureId = g.id");
				sql.append(" union ");
				sql.append(" select b.accId, g.exRateTran ");
				sql.append(" from chacc as a, chacctree b, accnatureconfigt as g ");
				sql.append(" where a.id != 0 and a.coaSetId = " + coaSetId + " and (" + buf.toString() + ")  ");
				sql.append(" and a.id = b.topAccId");
				sql.append(" and a.accNatureId = g.id");
				String exRateType = "close_avg_spec";

				SqlTable myTable = CawDs.getSqlResult(sql.toString());
				if(myTable != null && myTable.size() > 0) {
					ids = "";
					exRateType = "";
					for(int rec : myTable) {
						if(!StringLib.isEmpty(ids)) { ids += ","; }
						if(!StringLib.isEmpty(exRateType)) { exRateType += ","; }
						ids += myTable.getValueStr(rec, "accId");
						exRateType += myTable.getValueStr(rec, "exRateTran");								
					}
					
					// The kinds are tested by substring over the joined list. For example,
					// close,avg,close has close and avg but no spec, so it falls to close_avg; a
					// single kind keeps its own name.
					boolean close = exRateType.contains("close");
					boolean avg = exRateType.contains("avg");
					boolean spec = exRateType.contains("spec");
					if(close && !avg && !spec) {
						exRateType = "close";
					}
					else if(!close && avg && !spec) {
						exRateType = "avg";
					}
					else if(!close && !avg && spec) {
						exRateType = "spec";
					}
					else if(!spec) {
						exRateType = "close_avg";
					}
					else if(!avg) {
						exRateType = "close_spec";
					}
					else if(!close) {
						exRateType = "avg_spec";
					}
					else {
						exRateType = "close_avg_spec";
					}
				}
				else { ids = "0"; }
				accMap.put(code, ids);
				natMap.put(code, exRateType);
			}
		}		
		return ids;
	}
	
	/**
	 * Returns the closeRate from v_curt for the currency pair whose start-to-end range holds
	 * eDate, memoised by curId_domCurId_eDate; no row gives 0.0, which is cached too.
	 */
	public static double genTFormatCloseRate(long curId, long domCurId, String eDate, HashMap<String, String> closeRateMap) {
		double closeRate = 0.0;
		String key = curId + "_" + domCurId + "_" + eDate;
		if(closeRateMap.containsKey(key)) {
			closeRate = Double.valueOf(closeRateMap.get(key));
		}
		else {
			// 查詢兌換率
			StringBuilder sql = new StringBuilder();
			sql.append("select closeRate from v_curt ");
			sql.append("where id = " + curId + " and domCurId = " + domCurId);
			sql.append(" and '" + sqlText(eDate) + "' between startDate and endDate;");
			SqlTable myTable = CawDs.getSqlResult(sql.toString());
			if (myTable != null && myTable.size() > 0) {
				closeRate = myTable.getDouble(1, "closeRate");
			}
			closeRateMap.put(key, closeRate + "");
		}
		return closeRate;
	}
	
	/**
	 * Resolves the svirdept triple into a comma list of virtual-department ids. The list covers
	 * each named department and, through the recursive query, every department below it, and is
	 * memoised by op_from_to. With none of the three keys set, it returns "" and adds no filter.
	 */
	public static String genTFormatSBU(long beId, HashMap<String, String> sbuMap) {
		String mssvirdept = ReadPropMap("Mssvirdept");
		String mesvirdept = ReadPropMap("Mesvirdept");
		int opsvirdept = getInt(ReadPropMap("Opsvirdept"));
		
		String ids = "";
		String key = opsvirdept + "_" + mssvirdept + "_" + mesvirdept;
		if(sbuMap.containsKey(key)) {
			ids = sbuMap.get(key);
		}
		else {
			List<FormatCond> sbuConds = new ArrayList<>();
			genOpFormatCond(sbuConds, "svirdept", "svirdept");
			// genOpFormatCond yields one condition for =, <>, in or not in, and two (>= and <=)
			// for a range, which is why two conditions become between.
			if(sbuConds.size() > 0) {
				String cond = "";
				if(sbuConds.size() == 1) {
					String op = sbuConds.get(0).getOperator();
					// For in and not in, getRightField already holds the quoted, escaped list
					// built by genOpFormatCond, so it goes in bare; the single values are escaped
					// here.
					if(op.contains("in")) {
						cond = " and a.code " + op + " (" + sbuConds.get(0).getRightField() + ")";
					}
					else {
						cond = " and a.code " + op + " '" + sqlText(sbuConds.get(0).getRightField()) + "'";
					}					
				}
				else {
					cond = " and a.code between '" + sqlText(sbuConds.get(0).getRightField()) + "' and '" + sqlText(sbuConds.get(1).getRightField()) + "'";
				}
				
				StringBuilder sql = new StringBuilder();
				sql.append("select group_concat(a.virDeptId) as ids "); 
				sql.append("from ( ");
				// the one named and those under it (virdept.virDeptId: the one above)
				sql.append(" with recursive c (virDeptId) as (select a.id from virdept as a where a.id != 0 " + cond);
				sql.append(" union select b.id from virdept b, c where b.virDeptId = c.virDeptId) ");
				sql.append(" select c.virDeptId from c ");
				sql.append(") a;");

				SqlTable myTable = CawDs.getSqlResult(sql.toString());
				if(myTable != null && myTable.size() > 0) {
					ids = myTable.getValueStr(1, "ids");
				}
				// a code that names no virtual department counts no line, as virdept(...) and the drills
				if(StringLib.isEmpty(ids)) { ids = "-1"; }
			}
			sbuMap.put(key, ids);
		}
		return ids;
	}
	
	/**
	 * Fills the three repext maps. repextMap turns "" or beId_code into an id, and repextAccMap
	 * and repextPrdMap turn that id into its account and its included period ids. The "" entry is
	 * seeded once with id 0. A code with no acmainrepext row for the entity is stored with id 0 as
	 * well, so calcFormula2 treats it as no repext and doesn't query again.
	 */
	public static void genTFormatRepext(long beId, HashMap<String, String> repextMap, HashMap<String, String> repextAccMap, HashMap<String, String> repextPrdMap) {
		if(!repextMap.containsKey("")) {
			repextMap.put("", "0");
			repextAccMap.put("0", "0");
			repextPrdMap.put("0", "");
		}
		
		// 副資產負賬
		String code = ReadPropMap("repext");
		if(!code.isEmpty() && !repextMap.containsKey(beId + "_" + code)) {
			long repexId = 0, repexAccId = 0;
			String repexPrd = "";
			
			String sql = "select id, accId from acmainrepext where code = '" + sqlText(code) + "' and beId = " + beId;
			SqlTable myTable = CawDs.getResult(sql);
			if(myTable != null && myTable.size() > 0) {
				repexId = myTable.getLong(1, "id");
				repexAccId = myTable.getLong(1, "accId");

				// 副資產負賬期間參數明細
				StringBuilder sb = new StringBuilder();
				// group_concat gives one comma list of the period ids marked include = 1, in the
				// form find_in_set reads in genTFormatSql.
				sb.append("select group_concat(a.periodId) as ids "); 
				sb.append("from acrepextprd as a ");
				sb.append("where a.hId = " + repexId + " and a.include = 1;");

				SqlTable myTable2 = CawDs.getSqlResult(sb.toString());
				if(myTable2 != null && myTable2.size() > 0) {
					repexPrd = myTable2.getValueStr(1, "ids");
				}				
			}
			repextMap.put(beId + "_" + code, repexId + "");
			repextAccMap.put(repexId + "", repexAccId + "");
			repextPrdMap.put(repexId + "", repexPrd);
		}
	}
	
	/**
	 * Returns the reporting range as "start_end" in yyyyMMdd, memoised in dateMap under a key that
	 * begins with the valuetype branch. In the first branch the range starts at 19000101 and ends
	 * at pdat (today when unset), or at the day before pdat when btype reads 0. In the other
	 * branch, pertype chooses the year, quarter, month or week holding Meudat, the Msudat to
	 * Meudat range, or an accounting period named by accper.
	 */
	public static String genTFormatDate(long beId, String today, HashMap<String, String> dateMap) {
		if(getInt(ReadPropMap("valuetype")) == 0) {
			// 總帳
			int btype = getInt(ReadPropMap("btype"));
			String asAt = getDate(ReadPropMap("pdat"), today);
			
			// The key leaves out beId because nothing in this branch depends on the entity.
			String key = "0" + "_" + btype + "_" + asAt;
			if(dateMap.containsKey(key)) {
				return dateMap.get(key);
			}
			
			String dateStr = "";
			if(btype == 0) {
				Date eDate = DateFormatLib.createDate(asAt, "yyyyMMdd");
				eDate = DateLib.dateAdd(eDate, -1, DatePart.Day);
				dateStr = "19000101" + "_" + DateFormatLib.date2Str(eDate, "yyyyMMdd");
			}
			else {
				dateStr = "19000101" + "_" + asAt;
			}
			dateMap.put(key, dateStr);
			return dateStr;
		}
		else {
			// 實時試算
			int pertype = getInt(ReadPropMap("pertype"));
			String accper = ReadPropMap("accper");
			String msudate = getDate(ReadPropMap("Msudat"), "19000101");
			String meudate = getDate(ReadPropMap("Meudat"), "99991231");
			
			String key = "1" + "_" + pertype + "_";
			// Calendar ranges don't depend on the entity, so only types 5 and 6 (and any other
			// number) key by beId and accper.
			if(pertype >= 0 && pertype <= 4) {
				key += msudate + "_" + meudate;
			}
			else {
				key += beId + "_" + accper;
			}
			
			if(dateMap.containsKey(key)) {
				return dateMap.get(key);
			}
			
			String dateStr = "";
			String year = "";
			Date sDate = null, eDate = null;
			
			// With Meudat unset it defaults to 99991231, so types 0 to 3 then fall in year 9999.
			switch(pertype) {
				case 0: 
					// 年度					
					year = meudate.substring(0, 4);
					dateStr = year + "0101_" + year + "1231";
					break;
				case 1:
					// 季度
					year = meudate.substring(0, 4);
					// A month outside 1 to 12 sets no range here and falls through to the
					// 19000101_99991231 default below.
					int month = Integer.valueOf(meudate.substring(4, 6));
					if(1 <= month && month <= 3) {
						dateStr = year + "0101_" + year + "0331";
					}
					else if(4 <= month && month <= 6) {
						dateStr = year + "0401_" + year + "0630";
					}
					else if(7 <= month && month <= 9) {
						dateStr = year + "0701_" + year + "0930";
					}
					else if(10 <= month && month <= 12) {
						dateStr = year + "1001_" + year + "1231";
					}
					break;
				case 2:
					// 月
					sDate = DateFormatLib.createDate(meudate.substring(0, 6) + "01", "yyyyMMdd");
					// dateAdd is given a clone, leaving sDate as the first of the month. The end
					// is one month later minus one day, so a February in a leap year ends on day
					// 29.
					eDate = DateLib.dateAdd((Date)sDate.clone(), 1, DatePart.Month);
					eDate = DateLib.dateAdd(eDate, -1, DatePart.Day);
					break;
				case 3:
					// 星期 
					sDate = DateFormatLib.createDate(meudate, "yyyyMMdd");
					Calendar cal = Calendar.getInstance();
					if (cal != null) {
						cal.setTime(sDate);
						// Calendar.SUNDAY is 1, so the start moves back by DAY_OF_WEEK minus 1
						// days. A Wednesday (4) moves back 3 days to Sunday, and the range ends
						// six days later on Saturday.
						sDate = DateLib.dateAdd(sDate, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK), DatePart.Day);
					}
					eDate = DateLib.dateAdd((Date)sDate.clone(), 6, DatePart.Day);
					break;
				case 4:
					// 日
					dateStr = msudate + "_" + meudate;
					break;
				case 5:
				case 6:
					// With accper unset, or no period of that code and kind for the entity, both
					// dates are left at DateLib's empty time, which is then formatted like any
					// other date below.
					if(!ReadPropMap("accper").isEmpty()) {
						// 會計月、會計星期
						String sql = "select startDate, endDate from v_beperiodt where beId = " + beId + " and code = '" + sqlText(ReadPropMap("accper")) + "' and accPrdType = '" + (pertype == 5 ? "monthly" : "weekly") + "'";
						SqlTable myTable = CawDs.getResult(sql);
						if(myTable != null && myTable.size() > 0) {
							sDate = (Date)myTable.getValue(1, "startDate");
							eDate = (Date)myTable.getValue(1, "endDate");
						}
						else {
							sDate = DateLib.getEmptyTime();
							eDate = DateLib.getEmptyTime();
						}
					}
					else {
						sDate = DateLib.getEmptyTime();
						eDate = DateLib.getEmptyTime();
					}
					break;
			}
			
			// Types 0, 1 and 4 set dateStr directly and types 2, 3, 5 and 6 set sDate and eDate; a
			// pertype outside 0 to 6 sets neither and gets 19000101_99991231.
			if(StringLib.isEmpty(dateStr)) {
				if(sDate != null && eDate != null) {
					dateStr = DateFormatLib.date2Str(sDate, "yyyyMMdd") + "_" + DateFormatLib.date2Str(eDate, "yyyyMMdd");
				}
				else {
					dateStr = "19000101" + "_" + "99991231";
				}
			}
			dateMap.put(key, dateStr);
			return dateStr;
		}
	}
	
	/**
	 * In balance mode and for perftype 0 to 2 only, stores the closed-balance dates genTFormatSql
	 * needs for this entity and end date. For perftype 0 or 2 it stores gptDate, gptDate2 and
	 * eDateFirst from gpt; for 1 or 2 it stores extgptDate and extgptDate2 from extgpt. Each group
	 * is computed once per beId_eDate, tested by its first key. Otherwise nothing is stored, and
	 * genTFormatSql doesn't use these keys.
	 */
	public static void genTFormatGptDate(long beId, String eDate, HashMap<String, String> gptDateMap) {
		int perftype = getInt(ReadPropMap("perftype"));
		if(isBalance()) {
			if(perftype <= 2) {
				if(perftype == 0 || perftype == 2) {
					String key = beId + "_" + eDate + "_" + "gptDate";
					if(!gptDateMap.containsKey(key)) {
						String eDateFirst = eDate;
						StringBuilder sb = new StringBuilder();
						// The variable starts at eDate, so eDateFirst equals eDate unless the
						// procedure changes it.
						sb.append("SET @mfcAccprdFirstDate = '" + sqlText(eDate) + "';");
						sb.append("Call getAccprdFirstDate(" + beId + ", '" + sqlText(eDate) + "', 1, @mfcAccprdFirstDate);");
						sb.append("Select cast(@mfcAccprdFirstDate as Date) as tDate;");
						SqlTable myTable = CawDs.getSqlResult(sb.toString());
						if(myTable != null && myTable.size() > 0) {
							Date tDate = (Date) myTable.getValue(1, "tDate");
							eDateFirst = DateFormatLib.date2Str(tDate, "yyyyMMdd");
						}
						
						// splits[0] is the last closed date on or before eDate, and splits[1] is
						// the day after it, where later lines start; no closed date gives 19000101
						// for both.
						String[] splits = genTFormatGptDate(beId, eDate, "gpt").split("_");
						gptDateMap.put(beId + "_" + eDate + "_" + "eDateFirst", eDateFirst);
						gptDateMap.put(beId + "_" + eDate + "_" + "gptDate", splits[0]);
						gptDateMap.put(beId + "_" + eDate + "_" + "gptDate2", splits[1]);
					}
				}
				if(perftype == 1 || perftype == 2) {
					String key = beId + "_" + eDate + "_" + "extgptDate";
					if(!gptDateMap.containsKey(key)) {
						String[] splits = genTFormatGptDate(beId, eDate, "extgpt").split("_");
						gptDateMap.put(beId + "_" + eDate + "_" + "extgptDate", splits[0]);
						gptDateMap.put(beId + "_" + eDate + "_" + "extgptDate2", splits[1]);	
					}
				}
			}
		}
	}
	
	/**
	 * Finds the latest tDate on or before eDate in gptTableName for the entity and returns it
	 * together with the next day; a closed date on day 31 of a month gives that day and the first
	 * of the next month. No row or an empty date gives 19000101_19000101, which genTFormatSql
	 * reads as no closed balance and skips that search.
	 */
	public static String genTFormatGptDate(long beId, String eDate, String gptTableName) {
		String gptSql = "select max(a.tDate) as tDate from " + gptTableName + " as a"
				+ " where a.beId = " + beId + " and a.tDate <= '" + sqlText(eDate) + "';";
		SqlTable gptTable = CawDs.getSqlResult(gptSql);
		if(gptTable != null && gptTable.size() > 0) {
			if (!DateLib.isEmptyDate((Date) gptTable.getValue(1, "tDate"))) {
				Date gptDate = (Date) gptTable.getValue(1, "tDate");
				String gptDates = DateFormatLib.date2Str(gptDate, "yyyyMMdd");
				Date gptDate2 = DateLib.dateAdd(gptDate, 1, DatePart.Day);
				gptDates += "_" + DateFormatLib.date2Str(gptDate2, "yyyyMMdd");
				return gptDates;
			}
		}
		return "19000101" + "_" + "19000101";
	}
	
	/**
	 * Adds the conditions for one Ms/Me/Op triple when any of the three is set. The operator code
	 * picks the form: 0 or empty gives = Ms, and 2 gives <>. Codes 3 and 4 give in and not in over
	 * Ms split on commas, each part quoted and escaped. 1 or any other number gives >= Ms and <=
	 * Me. For example, Opjlno 4 with Msjlno J1,J2 gives not in ('J1','J2').
	 */
	public static void genOpFormatCond(List<FormatCond> appendConds, String field, String para) {
		String mspara = "Ms" + para;
		String mepara = "Me" + para;
		String oppara = "Op" + para;
		if(!ReadPropMap(mspara).isEmpty() || !ReadPropMap(mepara).isEmpty() || !ReadPropMap(oppara).isEmpty()) {
			int opType = getInt(ReadPropMap(oppara));
			switch(opType) {
				case 0:
					appendConds.add(MacUtil.simpleCond(field, "=", ReadPropMap(mspara)));
					break;
				case 2: 
					appendConds.add(MacUtil.simpleCond(field, "<>", ReadPropMap(mspara)));
					break;
				case 3:
				case 4: 
					String op = (opType == 3 ? "in" : "not in");
					StringBuilder buf = new StringBuilder();
					for(String code : ReadPropMap(mspara).split(",")) {
						if(buf.length() > 0) { buf.append(","); }
						buf.append("'" + sqlText(code) + "'");
					}
					appendConds.add(MacUtil.simpleCond(field, op, buf.toString()));
					break;
				default:
					appendConds.add(MacUtil.simpleCond(field, ">=", ReadPropMap(mspara)));
					appendConds.add(MacUtil.simpleCond(field, "<=", ReadPropMap(mepara)));
			}
		}
	}
	
	/**
	 * Returns an inner join to table aliased mfc plus para, with cond and a test on the joined
	 * row's field. It returns "" when neither Ms nor Me is set, since an Op alone adds nothing
	 * here, unlike genOpFormatCond. Rows without a match are dropped by the inner join. Operator
	 * codes follow genOpFormatCond, but a range becomes between. For example, fijl with Msfijl V1
	 * and no operator gives inner join maint as mfcfijl on(b.fromInterCoId = mfcfijl.id and
	 * mfcfijl.code  = 'V1').
	 */
	public static String genOpFormatJoin(String table, String cond, String field, String para) {
		StringBuffer joinBuf = new StringBuffer();
		String mspara = "Ms" + para;
		String mepara = "Me" + para;
		String oppara = "Op" + para;
		if(!ReadPropMap(mspara).isEmpty() || !ReadPropMap(mepara).isEmpty()) {
			joinBuf.append(" inner join " + table + " as mfc" + para);
			joinBuf.append(" on(" + cond + " and " + "mfc" + para + "." + field + " ");
			
			int opType = getInt(ReadPropMap(oppara));
			switch(opType) {
				case 0: 
					joinBuf.append(" = '" + sqlText(ReadPropMap(mspara)) + "'");
					break;
				case 2:
					joinBuf.append(" != '" + sqlText(ReadPropMap(mspara)) + "'");
					break;
				case 3:
				case 4:
					String op = (opType == 3 ? "in" : "not in");
					StringBuilder buf = new StringBuilder();
					for(String code : ReadPropMap(mspara).split(",")) {
						if(buf.length() > 0) { buf.append(","); }
						buf.append("'" + sqlText(code) + "'");
					}
					joinBuf.append(" " + op + " (" + buf.toString() + ")");
					break;
				default:
					joinBuf.append(" between '" + sqlText(ReadPropMap(mspara)) + "' and '" + sqlText(ReadPropMap(mepara)) + "'");
			}
			joinBuf.append(") ");
		}
		return joinBuf.toString();
	}
	
	/**
	 * Picks the searches that perftype reads and joins their selects with union all; each select
	 * sums to one row for mfcId. In balance mode the closed balances (mfcgpt, mfcextgpt) come
	 * first and are left out when they return "". For example, perftype 2 in balance mode with
	 * both closed dates found gives four selects: mfcgpt, mfcextgpt, mfct and mfcext. A perftype
	 * outside 0 to 4 returns "".
	 */
	public static String genTFormatSql(int mfcId, long beId, String sDate, String eDate, String accIds, String buIds, String sbuIds, 
			long curId, long domCurId, long repexId, String accPrdType, String repextPrd, String exRateType, double closeRate, int amtDeci, 
			HashMap<String, String> gptDateMap, SearchLocal search2, boolean loadRepextAmt) {
		StringBuilder tranSql = new StringBuilder();
		boolean isBalance = isBalance();
		
		int perftype = getInt(ReadPropMap("perftype"));
		String gptsql = "";
		switch(perftype) {
			case 0:
				if(isBalance) { 
					gptsql = genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfcgpt", search2, loadRepextAmt); 
					if(!StringLib.isEmpty(gptsql)) {
						tranSql.append(gptsql).append(" union all ");
					}
				}
				tranSql.append(genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfct", search2, loadRepextAmt));
				break;
			case 1:	
				if(isBalance) { 
					gptsql = genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfcextgpt", search2, loadRepextAmt);
					if(!StringLib.isEmpty(gptsql)) {
						tranSql.append(gptsql).append(" union all ");
					}
				}
				tranSql.append(genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfcext", search2, loadRepextAmt));
				break;
			case 2:	
				if(isBalance) { 
					gptsql = genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfcgpt", search2, loadRepextAmt);
					if(!StringLib.isEmpty(gptsql)) {
						tranSql.append(gptsql).append(" union all ");
					}
					gptsql = genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfcextgpt", search2, loadRepextAmt);
					if(!StringLib.isEmpty(gptsql)) {
						tranSql.append(gptsql).append(" union all ");
					}
				}
				tranSql.append(genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfct", search2, loadRepextAmt));
				tranSql.append(" union all ");
				tranSql.append(genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfcext", search2, loadRepextAmt));
				break;
			case 3: 
				// the events: no module of the program records event vouchers (mainev / evt), so none add up
				tranSql.append("select " + mfcId + " as mfcId, 0 as amt");
				break;
			case 4:
				tranSql.append(genTFormatSql(mfcId, beId, sDate, eDate, accIds, buIds, sbuIds, curId, domCurId, repexId, accPrdType, repextPrd, exRateType, closeRate, amtDeci, gptDateMap, "mfcbudget", search2, loadRepextAmt));
		}
		
		return tranSql.toString();
	}
	
	/**
	 * Builds one select that sums the lines of search stSearch. The collected FormatCond list goes
	 * to search2.getSelectSql, and only the from-to-where part of the returned SQL is kept, under
	 * a select of sum(round(amount * c_d, amtDeci)). The amount is converted to curId by rate
	 * kind: close divides domAmt by closeRate, and avg takes amt when the line is already in
	 * curId, else domAmt over the average rate. spec divides domAmt by the repext rate of the
	 * account.
	 */
	public static String genTFormatSql(int mfcId, long beId, String sDate, String eDate, String accIds, String buIds, String sbuIds, 
			long curId, long domCurId, long repexId, String accPrdType, String repextPrd, String exRateType, double closeRate, int amtDeci, 
			HashMap<String, String> gptDateMap, String stSearch, SearchLocal search2, boolean loadRepextAmt) {
		// the searched lines are "a" (stsearch.xml), their voucher "b"
		StringBuffer innerJoinBuf = new StringBuffer(stSearch.equals("mfct") ? " inner join maint as b on (b.id = a.hId)"
				: stSearch.equals("mfcext") ? " inner join extmaint as b on (b.id = a.hId)" : "");
		// 條件設定
		List<FormatCond> appendConds = new ArrayList<>();
		
		// 公司
		appendConds.add(MacUtil.simpleCond(stSearch + ".beId", "=", beId + ""));
		// buIds starts with 0, so this list is never empty even when the search returned no
		// departments.
		appendConds.add(MacUtil.simpleCond(stSearch + ".virDeptId", "in", buIds));
		// a voided voucher counts nowhere, as in the ledger
		if(innerJoinBuf.length() > 0) { appendConds.add(MacUtil.simpleCond("b.expired = 0")); }
		
		// 計算副帳套金額時不考慮的
		if(!loadRepextAmt) {
			// 會計科目
			if(!StringLib.isEmpty(accIds)) {
				appendConds.add(MacUtil.simpleCond(stSearch + ".accId", "in", accIds));
			}
			
			// 排除已過帳之分錄 (a budget is not posted)
			if(ConvertLib.toBoolean(ReadPropMap("exp")) && !stSearch.equals("mfcbudget")) {
				appendConds.add(MacUtil.simpleCond(stSearch + ".postStatus", "!=", "P"));
			}
			
			// 借貸方向
			int amtType = getInt(ReadPropMap("perttype"));
			// perttype 1 keeps only lines with c_d -1 and perttype 2 only lines with c_d 1; 0 or
			// unset keeps both.
			if (amtType == 1) { appendConds.add(MacUtil.simpleCond(stSearch + ".c_d", "=", "-1")); } else if (amtType == 2) { appendConds.add(MacUtil.simpleCond(stSearch + ".c_d", "=", "1")); }
			
			// 建立日期
			if(stSearch.equals("mfcbudget")) {
				String mscdate = getDate(ReadPropMap("Mscdat"), "19000101");
				String mecdate = getDate(ReadPropMap("Mecdat"), "99991231");
				appendConds.add(MacUtil.simpleCond("a.createDatetime between '" + sqlText(mscdate) + "' and '" + sqlText(mecdate) + "'"));
			}
			
			// 公司間分錄
			if (stSearch.equals("mfct")) {
				// 起訖期間
				String mscdate = getDate(ReadPropMap("Mstidat"), "19000101");
				String mecdate = getDate(ReadPropMap("Metidat"), "99991231");
				appendConds.add(MacUtil.simpleCond("b.toDate between '" + sqlText(mscdate) + "' and '" + sqlText(mecdate) + "'"));
				
				// These joins drop lines unless the from, to or target entity codes match; with no
				// fijl, tijl or tibe set they add nothing.
				innerJoinBuf.append(genOpFormatJoin("maint", "b.fromInterCoId = mfcfijl.id", "code", "fijl"));
				innerJoinBuf.append(genOpFormatJoin("maint", "b.toInterCoId = mfctijl.id", "code", "tijl"));
				innerJoinBuf.append(genOpFormatJoin("dept", "b.toBeId = mfctibe.id", "code", "tibe"));
				
				// 公司間類型
				String mainPrefix = "mfct.hId.maint.";
				genOpFormatCond(appendConds, mainPrefix + "interVoucherType", "a1");
			}
			
			if(MacUtil.isIn(stSearch, new String[]{"mfct", "mfcext"})) {
				// 系統模組
				String mainPrefix = stSearch + (stSearch.equals("mfct") ? ".hId.maint." : ".hId.extmaint.");
				genOpFormatCond(appendConds, mainPrefix + "ce01Module", "a2");
				
				// 來源單號
				String mspara = "Msa2", oppara = "Opa2";
				// The a3 join needs a single module to know which main table holds the source
				// document. So it applies only for an a2 code with operator 0 or empty, and a
				// module CawGlobal doesn't find adds no join.
				if (!ReadPropMap(mspara).isEmpty() && getInt(ReadPropMap(oppara)) == 0) {
					Module module = CawGlobal.getModule(ReadPropMap(mspara));
					if (module != null) {
						innerJoinBuf.append(genOpFormatJoin(module.getMainTable(), "b.sTranId = mfca3.id", "code", "a3"));
					}
				}
			}
		}
		
		// 考慮期初餘額時間範圍
		boolean isBalance = isBalance();
		boolean exYearEnd = getInt(ReadPropMap("exye")) == 1;
		if(isBalance) {
			String dateKey = MacUtil.isIn(stSearch, new String[]{"mfcgpt", "mfct"}) ? "gptDate" : "extgptDate";
			// the closed balances (gpt) keep no year-end vouchers apart: exye(Y) adds up the vouchers' lines from the start
			boolean fromStart = exYearEnd && dateKey.equals("gptDate");
			// With fromStart, gptDate 19000101 makes the gpt search return "", and gptDate2
			// 19000101 makes mfct count from 19000101 instead.
			String gptDate = fromStart ? "19000101" : gptDateMap.get(beId + "_" + eDate + "_" + dateKey);
			String gptDate2 = fromStart ? "19000101" : gptDateMap.get(beId + "_" + eDate + "_" + dateKey + "2");
			
			if(MacUtil.isIn(stSearch, new String[]{"mfcgpt", "mfcextgpt"})) {
				// 19000101 means no closed date was found; the empty string tells the dispatching
				// genTFormatSql to leave this search out of the union.
				if(gptDate.equals("19000101")) {
					return "";
				}
				// Only rows of the closed date itself count here; later lines come from mfct or
				// mfcext, which start the day after.
				appendConds.add(MacUtil.simpleCond("a.tDate = '" + gptDate + "'"));
			}
			else if(stSearch.equals("mfct")) {
				String eDateFirst = gptDateMap.get(beId + "_" + eDate + "_" + "eDateFirst");
					
				StringBuilder buf = new StringBuilder();
				// Regular lines run from the day after the closed date to eDate, and with exye,
				// year-end vouchers count only up to eDateFirst. Lines with isMainAccPrdExtra 1
				// count instead up to eDate when their period id is in repextPrd. That period
				// column is named by accPrdType followed by PeriodId.
				buf.append("(a.tDate between '" + gptDate2 + "' and '" + eDate + "'");
				buf.append(" and a.isMainAccPrdExtra = 0");
				if(exYearEnd) {
					buf.append(" and (a.tDate between '" + gptDate2 + "' and '" + eDateFirst + "' or #mfct.hId.maint#.yearEndVoucher != 1)");
				}
				
				if(!StringLib.isEmpty(repextPrd)) {
					buf.append(" or a.tDate <= '" + eDate + "'");
					buf.append(" and a.isMainAccPrdExtra = 1");
					buf.append(" and find_in_set(a." + accPrdType + "PeriodId, '" + repextPrd + "')");
					if(exYearEnd) {
						buf.append(" and (a.tDate between '" + sDate + "' and '" + eDateFirst + "' or #mfct.hId.maint#.yearEndVoucher != 1)");
					}
				}
				buf.append(")");
				appendConds.add(MacUtil.simpleCond(buf.toString()));
			}
			else {
				// mfcext starts the day after its own closed date; the other searches take the
				// whole sDate to eDate range.
				appendConds.add(MacUtil.simpleCond("a.tDate between '" + (stSearch.equals("mfcext") ? gptDate2 : sDate) + "' and '" + eDate + "'"));
			}
		}
		else {
			// Outside balance mode every search takes sDate to eDate; for mfct, extra-period lines
			// count only when their period is in repextPrd.
			appendConds.add(MacUtil.simpleCond("a.tDate between '" + sDate + "' and '" + eDate + "'"));
			
			if(stSearch.equals("mfct")) {
				if(exYearEnd) {
					appendConds.add(MacUtil.simpleCond("#mfct.hId.maint#.yearEndVoucher != 1"));
				}
				
				if(StringLib.isEmpty(repextPrd)) {
					appendConds.add(MacUtil.simpleCond("a.isMainAccPrdExtra = 0"));
				}
				else {
					appendConds.add(MacUtil.simpleCond("a.isMainAccPrdExtra = 0 or find_in_set(a." + accPrdType + "PeriodId, '" + repextPrd + "')"));
				}
			}
		}
		
		// 計算副帳套金額時不考慮的
		if(!loadRepextAmt) {
			// 單據狀態
			String mainPrefix = stSearch.equals("mfct") ? "mfct.hId.maint." : stSearch.equals("mfcext") ? "mfcext.hId.extmaint." : 
				stSearch.equals("mfcevt") ? "mfcevt.hId.mainev." : stSearch.equals("mfcbudget") ? "mfcbudget.hId.acmainbudt." : stSearch.equals("mfcgpt") ? "mfcgpt." : "mfcextgpt.";
			// 排除未過帳之分錄: the voucher's status (its lines keep none until posted); the closed periods' balances (gpt) are of posted vouchers, a budget is no voucher
			if (ConvertLib.toBoolean(ReadPropMap("exup")) && !MacUtil.isIn(stSearch, new String[]{"mfcgpt", "mfcbudget"})) {
				appendConds.add(MacUtil.simpleCond(mainPrefix + "postStatus", "!=", "U"));
			}
			// exa drops lines whose header status is Y and exna keeps only those, so setting both
			// leaves no line.
			if (ConvertLib.toBoolean(ReadPropMap("exa"))) {
				appendConds.add(MacUtil.simpleCond(mainPrefix + "status", "!=", "Y"));
			}
			if (ConvertLib.toBoolean(ReadPropMap("exna"))) {
				appendConds.add(MacUtil.simpleCond(mainPrefix + "status", "=", "Y"));
			}
			
			// 單號、類型
			if (MacUtil.isIn(stSearch, new String[]{"mfct", "mfcext", "mfcevt"})) {
				genOpFormatCond(appendConds, mainPrefix + "code", "jlno");
				genOpFormatCond(appendConds, mainPrefix + "doctypeId.doctype.code", "jltype");
			}
			else if (!stSearch.equals("mfcbudget")) {
				genOpFormatCond(appendConds, mainPrefix + "jlTypeId.doctype.code", "jltype");
			}
			
			// 客戶
			genOpFormatCond(appendConds, stSearch + ".cusId.dAICode.code", "cus");
			// A customer filter also requires dAICode's AIType to be cus, so a code of another
			// type with the same value isn't picked up; the vendor filter below works the same way
			// with ven.
			if (!ReadPropMap("Mscus").isEmpty() || !ReadPropMap("Mecus").isEmpty()) {
				appendConds.add(MacUtil.simpleCond(stSearch + ".cusId.dAICode.AIType", "=", "cus"));
			}
			
			// 供應商
			genOpFormatCond(appendConds, stSearch + ".venId.cAICode.code", "ven");
			if (!ReadPropMap("Msven").isEmpty() || !ReadPropMap("Meven").isEmpty()) {
				appendConds.add(MacUtil.simpleCond(stSearch + ".venId.cAICode.AIType", "=", "ven"));
			}
			
			// 產品
			genOpFormatCond(appendConds, stSearch + ".proId.pro.code", "pro");
			
			// 部門
			genOpFormatCond(appendConds, stSearch + ".cnDeptId.dept.code", "dep");
			
			// 員工
			genOpFormatCond(appendConds, stSearch + ".staffId.staff.code", "staff");
			
			// 分部
			genOpFormatCond(appendConds, stSearch + ".virDeptId.virdept.code", "virdept");
			
			// sbu
			if (!StringLib.isEmpty(sbuIds)) {
				appendConds.add(MacUtil.simpleCond(stSearch + ".virDeptId", "in", sbuIds));
			}
			
			// 結算方式
			if (MacUtil.isIn(stSearch, new String[]{ "mfct", "mfcext" })) {
				genOpFormatCond(appendConds, stSearch + ".slmId.settlemth.code", "slm");
			}
			
			// 代碼層
			Map<Integer, Boolean> visibleMap = MacUtil.getIfAICodeVisible(beId);
			// Only the AI levels marked visible for the entity get a condition, so an ai filter on
			// any other level is ignored.
			for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
				if (visibleMap.get(i)) {
					String aicode = stSearch + ".AI" + i + ".v_aicode" + i + ".code";
					genOpFormatCond(appendConds, aicode, "ai" + i);
				}
			}
			
			// 會科群層
			for (int i = 1; i <= 10; i++) {
				// Ten account-group levels, accgp1 to accgp10, are each matched against the line
				// account's accGp column of the same number.
				String accgpcode = stSearch + ".accId.account.accGp" + i;
				genOpFormatCond(appendConds, accgpcode, "accgp" + i);
			}
			
			// 地區
			genOpFormatCond(appendConds, stSearch + ".cusId.cus.regionId.region.code", "region");
			
			// 產品系列
			genOpFormatCond(appendConds, stSearch + ".proId.pro.seriesId.series.code", "series");
		}
		
		StParameter stParam = new StParameter();
		stParam.setStSearch(stSearch);
		stParam.setCheckAccess(false);
		stParam.setModuleSearch(true);
		stParam.setBeId(beId);
		stParam.setAppendConds(appendConds);
		
		// The search is asked for its SQL with access checks off and with the collected conditions
		// appended.
		String sql = search2.getSelectSql(stParam);
		
		// 反向
		int crp = getInt(ReadPropMap("crp"), "CRP");
		
		// The first "from " and the first "where " are taken, so the generated SQL needs its main
		// from before any other and a where clause; the extra joins are inserted between them.
		int fromIndex = sql.indexOf("from ");
		int whereIndex = sql.indexOf("where ");
		
		// With the same currency every kind is plain domAmt. With a foreign currency and no close
		// rate, close lines count 0, and spec counts 0 unless the repext rate join below is
		// present.
		String caseClose = curId == domCurId ? "a.domAmt" : closeRate == 0.0 ? "0.0" : "a.domAmt / " + closeRate;
		String caseAvg = "0.0", caseSpec = curId == domCurId ? "a.domAmt" : "0.0";
		if(loadRepextAmt || exRateType.contains("avg")) {
			// mfcv2 is the v_curt row for the pair whose range holds the line's date; no such row
			// makes the division null, and ifnull turns it to 0.
			caseAvg = curId == domCurId ? "a.domAmt" : "ifnull(case when a.curId = " + curId + " then a.amt else a.domAmt / mfcv2.avgRate end, 0)";
		}
		if(loadRepextAmt || (repexId > 0L && exRateType.contains("spec"))) {
			// exye picks rate1 of the repext rate row, otherwise rate2; a missing row counts 0.
			caseSpec = (curId == domCurId ? "a.domAmt" : "ifnull(a.domAmt / " + (exYearEnd ?  "mfcv3.rate1" : "mfcv3.rate2") + ", 0)");
		}
		
		StringBuilder mfcSql = new StringBuilder();
		mfcSql.append("select " + mfcId + " as mfcId, sum(round(");
		// A single kind writes its expression in directly. A mixed kind, or the repext amount,
		// picks per line by the account's exRateTran, and a kind not named there counts 0.
		if(!loadRepextAmt && exRateType.equals("close")) {
			mfcSql.append(caseClose);
		}
		else if(!loadRepextAmt && exRateType.equals("avg")) {
			mfcSql.append(caseAvg);
		}
		else if(!loadRepextAmt && exRateType.equals("spec")) {
			mfcSql.append(caseSpec);
		}
		else {
			mfcSql.append("case when mfcg.exRateTran = 'close' then " + caseClose);
			mfcSql.append("     when mfcg.exRateTran = 'avg' then " + caseAvg);
			mfcSql.append("     when mfcg.exRateTran = 'spec' then " + caseSpec);
			mfcSql.append("     else 0.0 end ");
		}
		// crp -1 (the value for anything but "1") flips the sign before c_d applies, so domAmt 100
		// with c_d 1 and amtDeci 2 sums as -100.
		if(crp == -1) { mfcSql.append(" * -1"); }
		mfcSql.append(" * a.c_d, " + amtDeci + ")) as amt ");
		mfcSql.append(sql.substring(fromIndex, whereIndex));
		
		mfcSql.append(innerJoinBuf.toString());
		// mfcg is needed only by the case expression, which is used when exRateType names more
		// than one kind (such names contain "_") or for the repext amount.
		if(loadRepextAmt || exRateType.contains("_")) {
			mfcSql.append(" inner join chacc as mfcf on (a.accId = mfcf.id)");
			mfcSql.append(" inner join accnatureconfigt as mfcg on (mfcf.accNatureId = mfcg.id)");
		}
		
		if(loadRepextAmt || exRateType.contains("avg")) {
			// 匯率,按月,記賬幣別
			mfcSql.append(" left join v_curt as mfcv2 on(mfcv2.id = " + curId + " and mfcv2.domCurId = " + domCurId);
			mfcSql.append(" and a.tDate between mfcv2.startDate and mfcv2.endDate ) ");
		}
		
		if(loadRepextAmt || (repexId > 0L && exRateType.contains("spec"))) {	
			// 副帳套
			mfcSql.append(" left join acrepextrate as mfcv3 on( mfcv3.hId = " + repexId + " and a.accId = mfcv3.accId) ");
		}
		// The where part, now holding the appended conditions, ends the statement.
		mfcSql.append(sql.substring(whereIndex));
		return mfcSql.toString();
	}
	
}
