package com.zaldator.core.ejb.bean.general.apv;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.localinterface.general.ApvSettingLocal;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The approval settings of the modules: a record of the module apvSetting a module (its
 * moduleName), saying whether its records need approval (needApv) and which of them
 * (apvDocSource).
 */
@Stateless(name = "ApvSettingEJB")
@Local(ApvSettingLocal.class)
public class ApvSettingEJB implements ApvSettingLocal {

    /** The module's approval setting, or null when it has none. */
    @Override
    public SqlEntity getApvSetting(String moduleName) {
        MacQuery query = new MacQuery("select id from apvsetting where moduleName = :moduleName");
        query.addParam("moduleName", moduleName);
        SqlTable table = CawDs.getSqlResult(query);
        if (table == null || table.size() == 0) {
            return null;
        }
        SeReadParam param = new SeReadParam("apvSetting");
        param.setEntityId(table.getLong(1, "id"));
        return new SqlEntityEAO().loadEntity(param);
    }
}
