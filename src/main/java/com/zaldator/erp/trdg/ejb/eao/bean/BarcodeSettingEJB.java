/*
 * Finds products by barcode and loads barcode data for transaction modules. scanBarcode runs a
 * three-part UNION ALL query over barcode, product, price and lot cost tables, and the entity's
 * lot-number settings decide which parts can return rows. The loadData and loadDataSet overloads
 * all reach a per-module loadDataSet that reads a cached BarcodeSetting. If that setting names a
 * class and method, the method is called by reflection; otherwise a stored procedure is called
 * with the module's main, footer and lot tables. The list overloads run the single-module version
 * for each module and merge the results table by table.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.BarcodeSettingLocal;
import com.zaldator.erp.trdg.share.meta.barcodeSetting.BarcodeSetting;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/BarcodeSettingEJB")
@Local(BarcodeSettingLocal.class)
public class BarcodeSettingEJB implements BarcodeSettingLocal {

	/**
	 * Returns one row per matching barcode line: product, barcode quantity and unit, that unit's
	 * price ratios, and lot data. All three union parts have the same column order so they can be
	 * combined.
	 */
	public SqlTable scanBarcode(long beId, String barCode) {
		// When barcodes are kept per business entity, every part also filters mainprobarcode by
		// beId.
		boolean useBe = MacUtil.isBESeparate("proBarCode");
		boolean useLotno = TradeUtil.getUseLotno(Long.valueOf(beId));
		boolean soleLotno = TradeUtil.checkSoleLotno(beId);

		StringBuilder sb = new StringBuilder();
		// First part: lot-tracked products that are not sole-lot, matching lot cost on both lotno
		// and lotnoLot. The literal comparisons enable it only when useLotno and soleLotno are
		// both true; for example, useLotno true and soleLotno false gives "1 = 1 and 1 = 0", which
		// matches nothing.
		sb.append(" select m.proId, t.barCodeQty qty, t.barCodeUnitId unitId, r.ratioD, r.ratioN, l.id as lotNoId, l.lotno, l.lotnoLot ");
		sb.append(" from mainprobarcode m, probarcodet t, proco as p, lotcost l, price r");
		sb.append(" where m.id = t.hId");
		// Single quotes in the barcode are doubled so it stays one SQL string literal; each part
		// repeats this.
		sb.append(" and t.barCode = '" + barCode.replace("'", "''") + "'");
		sb.append(" and m.proId = p.hId");
		sb.append(" and m.proId = r.hId");
		sb.append(" and t.barCodeUnitId = r.unitId");
		// Only price rows whose date range covers the current database time are joined, so a
		// barcode unit with no current price yields no row.
		sb.append(" and now() between r.effDate and r.endDate");
		if (useBe) {
			sb.append(" and m.beId = " + beId);
		}
		sb.append(" and l.beId = " + beId);
		sb.append(" and m.proId = l.proId");
		sb.append(" and t.lotno = l.lotno");
		sb.append(" and t.lotnoLot = l.lotnoLot");
		sb.append(" and p.useLotno = 1 and p.soleLotno = 0");
		sb.append(" and " + (useLotno ? 1 : 0) + " = 1 and " + (soleLotno ? 0 : 1) + " = 0");

		sb.append(" union all ");

		// Second part: matches lot cost on lotno only. It applies when the entity uses lot numbers
		// and either soleLotno is false or the product itself is sole-lot. With the first part's
		// conditions, the two parts never both apply to the same product.
		sb.append(" select m.proId, t.barCodeQty, t.barCodeUnitId, r.ratioD, r.ratioN, l.id as lotNoId, l.lotno, l.lotnoLot ");
		sb.append(" from mainprobarcode m, probarcodet t, proco as p, lotcost l, price r");
		sb.append(" where m.id = t.hId");
		sb.append(" and t.barCode = '" + barCode.replace("'", "''") + "'");
		sb.append(" and m.proId = p.hId");
		sb.append(" and m.proId = r.hId");
		sb.append(" and t.barCodeUnitId = r.unitId");
		sb.append(" and now() between r.effDate and r.endDate");
		if (useBe) {
			sb.append(" and m.beId = " + beId);
		}
		sb.append(" and l.beId = " + beId);
		sb.append(" and m.proId = l.proId");
		sb.append(" and t.lotno = l.lotno");
		sb.append(" and p.useLotno = 1 ");
		sb.append(" and " + (useLotno ? 1 : 0) + " = 1 ");
		sb.append(" and (" + (soleLotno ? 0 : 1) + " = 1 or p.soleLotno = 1)");

		sb.append(" union all ");

		// Third part: products without lot tracking, or every product when the entity does not use
		// lot numbers. Lot values come straight from the barcode line, and lotNoId is 0 because no
		// lot cost row is joined.
		sb.append(" select m.proId, t.barCodeQty, t.barCodeUnitId, r.ratioD, r.ratioN, 0 as lotNoId, t.lotno, t.lotnoLot ");
		sb.append(" from mainprobarcode m, probarcodet t, proco as p, price r");
		sb.append(" where m.id = t.hId");
		sb.append(" and t.barCode = '" + barCode.replace("'", "''") + "'");
		sb.append(" and m.proId = p.hId");
		sb.append(" and m.proId = r.hId");
		sb.append(" and t.barCodeUnitId = r.unitId");
		sb.append(" and now() between r.effDate and r.endDate");
		if (useBe) {
			sb.append(" and m.beId = " + beId);
		}
		sb.append(" and (p.useLotno = 0 or " + (useLotno ? 1 : 0) + " = 0)");

		return CawDs.getResult(sb.toString());
	}

    /**
     * Pairs each module with the search SQL at the same index, so searchSqlList must be at least
     * as long as moduleList. Only the first table of each module is kept, appended into one result
     * shaped like the first non-empty table. Returns null when no module yields rows.
     */
    public SqlTable loadData(long uId, long beId, List<String> moduleList, List<String> searchSqlList) {
        SqlTable result = null;
        for (int i = 0; i < moduleList.size(); i++) {
            SqlTable data = loadData(uId, beId, moduleList.get(i), searchSqlList.get(i));

            if (data != null && data.size() > 0) {
                if (result == null) {
                    result = data.genEmptyTable();
                }
                SqlTableLib.append(result, data);
            }
        }
        return result;
    }

    /**
     * Same merging as above, with upOrigin passed to each module.
     */
    public SqlTable loadData(long uId, long beId, List<String> moduleList, List<String> searchSqlList, String upOrigin) {
        SqlTable result = null;
        for (int i = 0; i < moduleList.size(); i++) {
            SqlTable data = loadData(uId, beId, moduleList.get(i), searchSqlList.get(i), upOrigin);

            if (data != null && data.size() > 0) {
                if (result == null) {
                    result = data.genEmptyTable();
                }
                SqlTableLib.append(result, data);
            }
        }
        return result;
    }

    /**
     * Same merging as above, with both origins passed to each module.
     */
    public SqlTable loadData(long uId, long beId, List<String> moduleList, List<String> searchSqlList, String upOrigin, String descOrigin) {
        SqlTable result = null;
        for (int i = 0; i < moduleList.size(); i++) {
            SqlTable data = loadData(uId, beId, moduleList.get(i), searchSqlList.get(i), upOrigin, descOrigin);

            if (data != null && data.size() > 0) {
                if (result == null) {
                    result = data.genEmptyTable();
                }
                SqlTableLib.append(result, data);
            }
        }
        return result;
    }

    /**
     * Both origins default to oriTran.
     */
    public SqlTable loadData(long uId, long beId, String module, String searchSql) {
        return loadData(uId, beId, module, searchSql, "oriTran");
    }

    /**
     * descOrigin defaults to oriTran.
     */
    public SqlTable loadData(long uId, long beId, String module, String searchSql, String upOrigin) {
        return loadData(uId, beId, module, searchSql, upOrigin, "oriTran");
    }

    /**
     * Keeps only the first table of the module's result set, and returns null when the set is
     * null.
     */
    public SqlTable loadData(long uId, long beId, String module, String searchSql, String upOrigin, String descOrigin) {
        List<SqlTable> results = loadDataSet(uId, beId, module, searchSql, upOrigin, descOrigin);
        if (results != null) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Merges per-module result sets by position: table j of a later module is appended to table j
     * of the result, and extra tables are added at the end. Example: A returns [a0] and B returns
     * [b0, b1], giving [a0+b0, b1]. Returns an empty list when no module yields tables.
     */
    public List<SqlTable> loadDataSet(long uId, long beId, List<String> moduleList, List<String> searchSqlList, String upOrigin, String descOrigin) {
        List<SqlTable> result = new ArrayList<>();
        for (int i = 0; i < moduleList.size(); i++) {
            List<SqlTable> dataSet = loadDataSet(uId, beId, moduleList.get(i), searchSqlList.get(i), upOrigin, descOrigin);
            if (dataSet != null && dataSet.size() > 0) {
                if (result.size() == 0) {
                    result.addAll(dataSet);
                } else {
                    for (int j = 0; j < dataSet.size(); j++) {
                        if (result.size() > j) {
                            SqlTableLib.append(result.get(j), dataSet.get(j));
                        } else {
                            result.add(dataSet.get(j));
                        }
                    }
                }
            }
        }

        return result;
    }

    public List<SqlTable> loadDataSet(long uId, long beId, String module, String searchSql, String upOrigin, String descOrigin) {
        try {
            // Settings are cached per module under trdg_barcodeSetting; a missing entry is logged
            // and yields null.
            BarcodeSetting setting = (BarcodeSetting) CawCache.getObject("trdg_barcodeSetting", module);
            if (setting == null) {
                CawLog.info("Missing Configuration in BarcodeSetting.xml: module(%p)", module);
                return null;
            }
            String className = setting.getEjbClass();
            if (!StringLib.isEmpty(className)) {
                // The configured class is instantiated through its no-argument constructor, giving
                // a new instance on every call.
                Class classz = Class.forName(className);
                Object ejbClass = classz.newInstance();
                String methodName = setting.getEjbMethod();
                // The method must be declared on that class itself, with Long uId and beId
                // followed by four Strings. If it is absent, getDeclaredMethod throws, and the
                // catch below turns that into a logged null result.
                Method method = ejbClass.getClass().getDeclaredMethod(methodName, Long.class, Long.class, String.class, String.class, String.class, String.class);
                if (method == null) {
                    CawLog.error("ejbMethod:" + methodName + " is miss!");
                    return null;
                }
                // The primitive ids are boxed to match. A SqlTable result is wrapped in a list and
                // a List is returned as is; a null or other result falls through to the stored
                // procedure.
                Object data = method.invoke(ejbClass, uId, beId, module, searchSql, upOrigin, descOrigin);
                if (data != null) {
                    if (data instanceof SqlTable) {
                        List<SqlTable> results = ListLib.newList();
                        results.add((SqlTable) data);
                        return results;
                    } else if (data instanceof List) {
                        return (List<SqlTable>) data;
                    }
                }
            }
            // Default path: the module's main table, its mainFooter and mainLotno parameters, the
            // search SQL and both origins are passed to get_tran_barcode as quoted arguments.
            Module mm = CawGlobal.getModule(module);
            if (mm == null)
                return null;
            String mainTable = mm.getMainTable();
            String mainFooter = ConvertLib.toString(mm.getParam().get("mainFooter"));
            String mainLotno = ConvertLib.toString(mm.getParam().get("mainLotno"));
            String sql = "Call get_tran_barcode(" + uId + "," + beId + ",'" + module + "','" + mainTable + "','" + mainFooter + "','" + mainLotno + ""
                    + "','" + searchSql + "','" + upOrigin + "','" + descOrigin + "')";
            return CawDs.getResults(sql);
        } catch (Exception e) {
            CawLog.logException(e);
            return null;
        }
    }

	/**
	 * Same positional merge as the list version above, with locOption passed to each module.
	 */
	public List<SqlTable> loadDataSet(long uId, long beId, List<String> moduleList, List<String> searchSqlList, String upOrigin, String descOrigin, String locOption){
		List<SqlTable> result = new ArrayList<>();
		for (int i = 0; i < moduleList.size(); i++) {
			List<SqlTable> dataSet = loadDataSet(uId, beId, moduleList.get(i), searchSqlList.get(i), upOrigin, descOrigin, locOption);
			if (dataSet != null && dataSet.size() > 0) {
				if (result.size() == 0) {
					result.addAll(dataSet);
				} else {
					for (int j = 0; j < dataSet.size(); j++) {
						if (result.size() > j) {
							SqlTableLib.append(result.get(j), dataSet.get(j));
						} else {
							result.add(dataSet.get(j));
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Works like the version above, but prefers a seven-parameter method that also takes locOption
	 * and falls back to the six-parameter one. The default path calls get_tran_barcode2 with
	 * locOption as an extra argument.
	 */
	public List<SqlTable> loadDataSet(long uId, long beId, String module, String searchSql, String upOrigin, String descOrigin,String locOption){
		try {
			BarcodeSetting setting = (BarcodeSetting) CawCache.getObject("trdg_barcodeSetting", module);
			if (setting == null) {
				CawLog.info("Missing Configuration in BarcodeSetting.xml: module(%p)", module);
				return null;
			}
			String className = setting.getEjbClass();
			if (!StringLib.isEmpty(className)) {
				Class classz = Class.forName(className);
				Object ejbClass = classz.newInstance();
				String methodName = setting.getEjbMethod();
				// findDeclaredMethod returns null instead of throwing, so both signatures can be
				// probed; the seven-parameter one wins when both exist.
				Method method = findDeclaredMethod(ejbClass.getClass(), methodName, Long.class, Long.class, String.class, String.class, String.class, String.class,String.class);
				Method method1 = findDeclaredMethod(ejbClass.getClass(), methodName, Long.class, Long.class, String.class, String.class, String.class, String.class);
				if (method == null && method1==null) {
					CawLog.error("ejbMethod:" + methodName + " is miss!");
					return null;
				}
				if (method != null) {
					Object data = method.invoke(ejbClass, uId, beId, module, searchSql, upOrigin, descOrigin,locOption);
					if (data != null) {
						if (data instanceof SqlTable) {
							List<SqlTable> results = ListLib.newList();
							results.add((SqlTable) data);
							return results;
						} else if (data instanceof List) {
							return (List<SqlTable>) data;
						}
					}
				}else{
					if (method1 != null) {
						Object data1 = method1.invoke(ejbClass, uId, beId, module, searchSql, upOrigin, descOrigin);
						if (data1 != null) {
							if (data1 instanceof SqlTable) {
								List<SqlTable> results = ListLib.newList();
								results.add((SqlTable) data1);
								return results;
							} else if (data1 instanceof List) {
								return (List<SqlTable>) data1;
							}
						}
					}
				}
			}
			Module mm = CawGlobal.getModule(module);
			if (mm == null)
				return null;
			String mainTable = mm.getMainTable();
			String mainFooter = ConvertLib.toString(mm.getParam().get("mainFooter"));
			String mainLotno = ConvertLib.toString(mm.getParam().get("mainLotno"));
			String sql = "Call get_tran_barcode2(" + uId + "," + beId + ",'" + module + "','" + mainTable + "','" + mainFooter + "','" + mainLotno + ""
					+ "','" + searchSql + "','" + upOrigin + "','" + descOrigin + "','"+locOption+"')";
			return CawDs.getResults(sql);
		} catch (Exception e) {
			CawLog.logException(e);
			return null;
		}
	}

	/**
	 * Turns a missing method into null. Only methods declared on clazz itself are found, not
	 * inherited ones.
	 */
	private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?>... types) {
		try {
			return clazz.getDeclaredMethod(name, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
