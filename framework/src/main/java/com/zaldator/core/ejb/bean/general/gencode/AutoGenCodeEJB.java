package com.zaldator.core.ejb.bean.general.gencode;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;

import javax.ejb.Local;
import javax.ejb.Stateless;

/** The automatic code settings of the modules, kept in autogencode (one row a module, by its code). */
@Stateless
@Local(AutoGenCodeLocal.class)
public class AutoGenCodeEJB implements AutoGenCodeLocal {

    /** The module's setting; a module without a row does not generate its codes. */
    @Override
    public GenCodeSetting getGenCodeSetting(String moduleName) {
        GenCodeSetting setting = new GenCodeSetting();
        setting.setModuleName(moduleName);
        MacQuery query = new MacQuery("select * from autogencode where code = :code");
        query.addParam("code", moduleName);
        SqlTable table = CawDs.getSqlResult(query);
        if (table != null && table.size() > 0) {
            setting.setUseAutoGen(table.getBoolean(1, "useAutoGen"));
            setting.setSysAssignOnly(table.getBoolean(1, "sysAssignOnly"));
            setting.setReuseDelSerialNo(table.isFieldExist("reuseDelSerialNo") && table.getBoolean(1, "reuseDelSerialNo"));
        }
        return setting;
    }
}
