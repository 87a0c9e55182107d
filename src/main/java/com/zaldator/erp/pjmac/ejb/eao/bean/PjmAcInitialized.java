/*
 * Adapts module metadata for project accounting when the server context starts. In order, it
 * creates the pjmac_aiCode cache if absent and adds PjmAcTranChecker to pjm modules. It then links
 * AI codes to pjm from aicodesetting and copies each module's mainFooter into pjmMainFooter. Last,
 * it swaps Excel export and import classes for pjmac ones and registers the transaction handler on
 * pj modules. Module objects in moduleCache are the shared state, changed in place and written
 * back.
 */
package com.zaldator.erp.pjmac.ejb.eao.bean;

import com.zaldator.core.ejb.bean.dataTran.importer.EntityExcelConverter;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.MdChecker;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.handler.excel.PjmTranHandler;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjmac.ejb.bean.dataTran.gener.PjmAcAIExcelGender;
import com.zaldator.erp.pjmac.ejb.bean.dataTran.importer.PjmAcAIExcelConverter;
import com.zaldator.erp.pjmac.ejb.checker.PjmAcTranChecker;
import com.zaldator.erp.pjmac.share.PjmAcUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.exception.CheckMsgException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.ehcache.Ehcache;

public class PjmAcInitialized implements ErpServerInitialized {

    /**
     * These class constants are used through getName(), and the resulting class names are what get
     * written into module settings.
     */
    public static final Class<PjmAcAIExcelConverter> defaultAiExcelConverter = PjmAcAIExcelConverter.class;
    public static final Class<PjmAcAIExcelGender> defaultAiExcelGener = PjmAcAIExcelGender.class;
    public static final Class<PjmAcTranChecker> pjmAcTranChecker = PjmAcTranChecker.class;
    public static final Class<PjmTranHandler> defaultAiExcelHandler = PjmTranHandler.class;

    // original excel gener class -> pjmac decorator class
    static final Map<String, String> classesMap = new HashMap<>();

    /**
     * The map is static, so each new instance re-puts the same three pairs; put overwrites,
     * leaving three entries.
     */
    public PjmAcInitialized() {
        classesMap.put("com.zaldator.erp.ac.ejb.bean.dataTran.gener.FinanceHandlerExcelGender", "com.zaldator.erp.pjmac.ejb.bean.dataTran.gener.FinanceHandlerExcelGenderDecorator");
        classesMap.put("com.zaldator.erp.trdg.ejb.bean.dataTran.gener.TrdgExcelGener", "com.zaldator.erp.pjmac.ejb.bean.dataTran.gener.TrdgExcelGenderDecorator");
        classesMap.put("com.zaldator.erp.trdg.ejb.bean.dataTran.gener.VoucherExcelGender", "com.zaldator.erp.pjmac.ejb.bean.dataTran.gener.VoucherExcelGenderDecorator");
    }

    @Override
    public void contextInitialized() {
        // initModulePjmFtParam runs inside initAnlyCodeRelationShip, after the relationship build,
        // even when that build throws CheckMsgException.
        initCache();
        initModuleCheck();

        initAnlyCodeRelationShip();
        addPjAiExcelGender();
    }

    private void initModuleCheck() {
        Ehcache cache = CawCache.getCache("pjm_pjmModule");
        List<String> list = cache.getKeys();
        // Excluded names and duplicate keys are dropped; keys pjm, vo and pjm leave only pjm.
        List<String> pjmModuleList = list.stream().filter(val -> !MacUtil.isIn(val, new String[]{"pjmf", "vo", "pjchg", "vochg"})).distinct().collect(Collectors.toList());

        for (String moduleName : pjmModuleList) {
            Module module = CawGlobal.getModule(moduleName);
            // The checker map belongs to the module object, so adding to it registers the checker
            // directly; the containsKey test stops a repeat init from replacing it.
            Map<String, MdChecker> map = module.getChecker();
            if (!map.containsKey(pjmAcTranChecker.getName())) {
                MdChecker checker = new MdChecker();
                checker.setCheckClass(pjmAcTranChecker.getName());
                map.put(pjmAcTranChecker.getName(), checker);
            }
        }
    }

    private void addPjAiExcelGender() {
        // 获取出所有需要处理的module
        if (CawCache.isCacheExist("moduleCache")) {
            Ehcache moduleCache = CawCache.getCache("moduleCache");
            if (moduleCache == null) {
                return;
            }
            List<String> list = moduleCache.getKeys();
            for (String moduleName : list) {
                Module module = (Module) CawCache.getObject("moduleCache", moduleName);
                String orgExcelGener = module.getExcelGener();

                // 替换excel导出类
                if(!StringLib.isEmpty(orgExcelGener)){
                    if (classesMap.containsKey(orgExcelGener)) {
                        module.setExcelGener(classesMap.get(orgExcelGener));
                    }
                }else{
                    module.setExcelGener(defaultAiExcelGener.getName());
                }

                // add ai excel data convert
                String orgAiExcelConverter = module.getDataImportConveter();
                if (!StringLib.isEmpty(orgAiExcelConverter)) {
                    // Only the generic EntityExcelConverter or an empty value is replaced, so a
                    // module-specific converter stays.
                    if (EntityExcelConverter.class.getName().equals(orgAiExcelConverter)) {
                        module.setDataImportConveter(defaultAiExcelConverter.getName());
                    }
                } else {
                    module.setDataImportConveter(defaultAiExcelConverter.getName());
                }

                // put module's handler is ai transaction handler
                if (PjmUtil.getPjModuleDto(moduleName) != null) {
                    EntityHandlerLib.addHandler(moduleName, defaultAiExcelHandler.getName());
                }
                // Putting the module back under its name makes moduleCache hold the changed
                // generator and converter settings.
                CawCache.putObject("moduleCache", moduleName, module);
            }
        }
    }

    private void initCache() {

        if (!CawCache.isCacheExist("pjmac_aiCode")) {
            // The cache is created once; a later call finds it and leaves it as is.
            CawCache.addSelfPopulatingCache("pjmac_aiCode", 1000L, 0L, false, new CawCacheEntryFactory());
        }

    }

    private void initAnlyCodeRelationShip() {
        // Rows with id 0 are excluded before the settings reach PjmAcUtil.
        SqlTable aICodeSetting = CawDs.getSqlResult("select id, aiCode, source, selectCols from aicodesetting where id != 0");
        try {
            PjmAcUtil.createRelationShipBetweenAiCodeAndPjm(aICodeSetting);
        } catch (CheckMsgException e) {
            // A CheckMsgException is logged with its description and stack trace and does not stop
            // start-up; other exceptions propagate.
            SHOUtil.error(e.getMsg().getInfo_desc());
            e.printStackTrace();
        }
        initModulePjmFtParam();
    }

    private void initModulePjmFtParam() {
        if (CawCache.isCacheExist("moduleCache")) {
            Ehcache moduleCache = CawCache.getCache("moduleCache");
            if (moduleCache == null) {
                return;
            }
            List<String> keys = moduleCache.getKeys();
            Module module;
            for (String key : keys) {
                // The module comes from CawGlobal here, while addPjAiExcelGender reads it from the
                // cache entry.
                module = CawGlobal.getModule(key);
                // find out the modules which have mainFooter
                if (module.getParam().containsKey("mainFooter")) {
                    // recReg maps to recregdbt and payReg to payregdbt; any other module copies
                    // its own value, so mainFooter x gives pjmMainFooter x.
                    if (module.getName().equals("recReg")) {
                        module.getParam().put("pjmMainFooter", "recregdbt");
                    } else if (module.getName().equals("payReg")) {
                        module.getParam().put("pjmMainFooter", "payregdbt");
                    } else {
                        module.getParam().put("pjmMainFooter", module.getParam().get("mainFooter"));
                    }
                    // Only modules with a mainFooter are written back, under the module's own
                    // name.
                    CawCache.putObject("moduleCache", module.getName(), module);
                }
            }
        }
    }

}
