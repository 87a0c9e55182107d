/*
 * Reads the per-module flow configuration cached under ac_bsFlowAcc and turns it into source
 * lists, lookup types and display messages for the invoice, deposit and deposit-utilised source
 * types. The three list getters first take the list stored in the business entity's setting row
 * from FinanceUtil, and fall back to every source key configured for the module when that list is
 * blank. getSourceListStr and getSourceListMess pick one of the three maps of BsFlowAcc by the
 * source type constant. The lookup-type getters read one entry of the same maps after mapping
 * multiRec and multiPay to recReg and payReg.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDepUtilised;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDeposit;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccInvoice;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccSource;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BsFlowAccUtil {

    /**
     * Source type keys accepted by getSourceListStr and getSourceListMess; any other value selects
     * no map and yields an empty result.
     */
    public static String INVOICE = "invoice";
    public static String DEPOSIT = "deposit";
    public static String DEPUTILISED = "depUtilised";

    /**
     * Returns null when the cache holds no flow for the module, and every caller here checks for
     * that.
     */
    public static BsFlowAcc getBsFlowAcc(String moduleName) {
        return CawCache.getObject("ac_bsFlowAcc", moduleName);
    }

    public static String getDepUtilisedSQLList(long beId, String moduleName) {
        String retList = "";

        String depList = getDepUtilisedList(beId, moduleName);

        // Each entry is wrapped in single quotes for an SQL IN list, e.g. "a,b" becomes "'a','b'".
        // An empty list still splits into one empty entry and yields two quote marks.
        String[] deps = depList.split(",");
        for (String key : deps) {
            if (!StringLib.isEmpty(retList)) {
                retList = retList + ",";
            }
            retList = retList + "'" + key + "'";
        }

        return retList;

    }

    public static String getDepUtilisedList(long beId, String moduleName) {
        String depList = "";
        SqlTable setting = FinanceUtil.getBsFlowSrcSetting(beId, moduleName);
        // Only the first setting row is read; with no setting row the result is empty and the
        // module fallback is not used.
        if (setting != null && setting.size() > 0) {
            depList = setting.getValueStr(1, "depUtilisedList");
            if (StringLib.isEmpty(depList)) {
                depList = getSourceListStr(moduleName, DEPUTILISED);
            }
        }
        return depList;
    }

    public static String getInvoiceList(long beId, String moduleName) {
        String invoiceList = "";
        SqlTable setting = FinanceUtil.getBsFlowSrcSetting(beId, moduleName);
        if (setting != null && setting.size() > 0) {
            invoiceList = setting.getValueStr(1, "invoiceList");
            if (StringLib.isEmpty(invoiceList)) {
                invoiceList = getSourceListStr(moduleName, INVOICE);
            }
        }
        return invoiceList;
    }

    public static String getDepositList(long beId, String moduleName) {
        String depositList = "";
        SqlTable setting = FinanceUtil.getBsFlowSrcSetting(beId, moduleName);
        if (setting != null && setting.size() > 0) {
            depositList = setting.getValueStr(1, "depositList");
            if (StringLib.isEmpty(depositList)) {
                depositList = getSourceListStr(moduleName, DEPOSIT);
            }
        }
        return depositList;
    }

    public static String getDepUtilisedLookupType(String moduleName, String sourceType) {
        // Unlike the deposit and invoice variants, an unknown module or source type falls back to
        // loadArDepo rather than an empty string.
        String lookupType = "loadArDepo";
        String srcModule = moduleName;
        // The multiRec and multiPay modules share the flow configuration of recReg and payReg.
        if ("multiRec".equals(srcModule)) {
            srcModule = "recReg";
        } else if ("multiPay".equals(srcModule)) {
            srcModule = "payReg";
        }
        BsFlowAcc flow = getBsFlowAcc(srcModule);
        if (flow != null) {
            Map<String, BsFlowAccDepUtilised> depUtilisedList = flow.getDepUtilisedList();
            if (depUtilisedList.containsKey(sourceType)) {
                lookupType = depUtilisedList.get(sourceType).getLookupType();
            }
        }
        return lookupType;
    }

    public static String getDepositLookupType(String moduleName, String sourceType) {
        // Stays empty when the module has no flow or the source type is not a deposit key.
        String lookupType = "";
        String srcModule = moduleName;
        if ("multiRec".equals(srcModule)) {
            srcModule = "recReg";
        } else if ("multiPay".equals(srcModule)) {
            srcModule = "payReg";
        }
        BsFlowAcc flow = getBsFlowAcc(srcModule);
        if (flow != null) {
            Map<String, BsFlowAccDeposit> depositList = flow.getDepositList();
            if (depositList.containsKey(sourceType)) {
                lookupType = depositList.get(sourceType).getLookupType();
            }
        }
        return lookupType;
    }

    public static String getInvoiceLookupType(String moduleName, String sourceType) {
        // Stays empty when the module has no flow or the source type is not an invoice key.
        String lookupType = "";
        String srcModule = moduleName;
        if ("multiRec".equals(srcModule)) {
            srcModule = "recReg";
        } else if ("multiPay".equals(srcModule)) {
            srcModule = "payReg";
        }
        BsFlowAcc flow = getBsFlowAcc(srcModule);
        if (flow != null) {
            Map<String, BsFlowAccInvoice> invoiceList = flow.getInvoiceList();
            if (invoiceList.containsKey(sourceType)) {
                lookupType = invoiceList.get(sourceType).getLookupType();
            }
        }
        return lookupType;
    }

    public static String getSourceListStr(String moduleName, String sourceType) {
        return getSourceListStr(moduleName, sourceType, null);
    }

    public static String getSourceListStr(String moduleName, String sourceType, List<String> moduleList) {
        String sourceStr = "";
        Set<String> sourceList = null;
        BsFlowAcc flow = getBsFlowAcc(moduleName);
        if (flow != null) {
            if (sourceType.equals(INVOICE)) {
                sourceList = flow.getInvoiceList().keySet();
            } else if (sourceType.equals(DEPOSIT)) {
                sourceList = flow.getDepositList().keySet();
            } else if (sourceType.equals(DEPUTILISED)) {
                sourceList = flow.getDepUtilisedList().keySet();
            }

            // With a module list the keys are ordered by MacUtil.orderModuleSet; without one they
            // follow the map's own key order. Keys are joined by commas, e.g. keys a and b give
            // "a,b".
            if (sourceList != null) {
                if (moduleList != null) {
                    List<String> keyList = MacUtil.orderModuleSet(sourceList, moduleList);
                    for (String key : keyList) {
                        sourceStr = sourceStr + (sourceStr.isEmpty() ? "" : ",") + key;
                    }
                } else {
                    for (String key : sourceList) {
                        sourceStr = sourceStr + (sourceStr.isEmpty() ? "" : ",") + key;
                    }
                }
            }
        }
        return sourceStr;
    }

    public static String getSourceListMess(String srcModule, String sourceType, String sourceList) {
        return getSourceListMess(srcModule, sourceType, sourceList, null);
    }

    public static String getSourceListMess(String srcModule, String sourceType, String sourceList, List<String> moduleList) {
        String sourceListMess = "";
        // An empty source list gives an empty message without reading the cache.
        if (!StringLib.isEmpty(sourceList)) {
            Map<String, ? extends BsFlowAccSource> sourceMap = null;
            BsFlowAcc flow = getBsFlowAcc(srcModule);
            if (flow != null) {
                if (sourceType.equals(INVOICE)) {
                    sourceMap = flow.getInvoiceList();
                } else if (sourceType.equals(DEPOSIT)) {
                    sourceMap = flow.getDepositList();
                } else if (sourceType.equals(DEPUTILISED)) {
                    sourceMap = flow.getDepUtilisedList();
                }
            }

            // Keys missing from the map, or whose message key is empty, are skipped; the rest are
            // translated with CawGlobal.getMess and joined with " , ", e.g. two matching keys give
            // "first , second".
            if (sourceMap != null && sourceMap.size() > 0) {
                String[] sourceArray = sourceList.split(",");
                if (moduleList != null) {
                    List<String> keyList = MacUtil.orderModuleSet(sourceArray, moduleList);
                    for (String key : keyList) {
                        if (sourceMap.containsKey(key)) {
                            String mess = sourceMap.get(key).getMess();
                            if (!StringLib.isEmpty(mess)) {
                                if (!StringLib.isEmpty(sourceListMess)) {
                                    sourceListMess = sourceListMess + " , ";
                                }
                                sourceListMess = sourceListMess + CawGlobal.getMess(mess);
                            }
                        }
                    }
                } else {
                    for (String key : sourceArray) {
                        if (sourceMap.containsKey(key)) {
                            String mess = sourceMap.get(key).getMess();
                            if (!StringLib.isEmpty(mess)) {
                                if (!StringLib.isEmpty(sourceListMess)) {
                                    sourceListMess = sourceListMess + " , ";
                                }
                                sourceListMess = sourceListMess + CawGlobal.getMess(mess);
                            }
                        }
                    }
                }
            }
        }
        return sourceListMess;
    }

}
