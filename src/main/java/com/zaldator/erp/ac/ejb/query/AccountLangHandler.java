package com.zaldator.erp.ac.ejb.query;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class AccountLangHandler extends QueryRowHandler {

	@Override
	protected void init() {
		//empty
	}

	@Override
	protected boolean pass(SqlTable rowData) {
		//check lang
		boolean remarksI18nEnabled = false, statementI18nEnabled = false, particularI18nEnabled = false;
		if (rowData.isFieldExist("ce01Module") && rowData.isFieldExist("tranType")){
			String ce01Module = rowData.getString(1, "ce01Module"),
					tranType = rowData.getString(1, "tranType");
			String fromModule = "";
			String remTableParam = "";
			// ce01Module takes priority over tranType, and each source is paired with its own
			// parameter name. If both are empty, all three flags stay false and no column changes.
			if (ce01Module != null && !ce01Module.equals("")){
				fromModule = ce01Module;
				remTableParam = "remTable";
			} else if (tranType != null && !tranType.equals("")){
				fromModule = tranType;
				remTableParam = "remarkFooter";
			}
			if (!fromModule.equals("")){
				Module module = CawGlobal.getModule(fromModule);
				if (module != null){
					String remTable = module.getParam().get(remTableParam);
					if(remTable != null && !remTable.equals("")){
						remarksI18nEnabled = MessLib.isUseI18n(remTable, "remarks");
						statementI18nEnabled = MessLib.isUseI18n(remTable, "statement");
						particularI18nEnabled = MessLib.isUseI18n(remTable, "particular");
					}
				}
			}
		}

		//remarks
		if (rowData.isFieldExist("remarks") && remarksI18nEnabled){
			String i18nField = rowData.getString(1, "i18nField");
			if(!StringLib.isEmpty(i18nField)) {
				JSONObject i18JSON = (JSONObject)JSONObject.parse(i18nField);
				// The language falls back to MessLib.sys_en when there is no user or the user has
				// no language. The JSON key is the field name, an underscore and that code, for
				// example remarks_ plus the language.
				String lang = MessLib.sys_en;
				UserDto user = CawContext.getUser();
				if (user != null && !StringLib.isEmpty(user.getLang())) {
					lang = user.getLang();
				}

				String currentRemarks = i18JSON.getString("remarks_" + lang);
				// If the JSON has no key for that language, getString yields null and remarks is
				// overwritten with null.
				rowData.setString(1, "remarks", currentRemarks);
			}
		}

		//statement
		if (rowData.isFieldExist("statement") && statementI18nEnabled){
			String i18nField = rowData.getString(1, "i18nField");
			if(!StringLib.isEmpty(i18nField)) {
				JSONObject i18JSON = (JSONObject)JSONObject.parse(i18nField);
				String lang = MessLib.sys_en;
				UserDto user = CawContext.getUser();
				if (user != null && !StringLib.isEmpty(user.getLang())) {
					lang = user.getLang();
				}

				String currentStatement = i18JSON.getString("statement_" + lang);
				rowData.setString(1, "statement", currentStatement);
			}
		}

		//particular
		if (rowData.isFieldExist("particular") && particularI18nEnabled){
			String i18nField = rowData.getString(1, "i18nField");
			if(!StringLib.isEmpty(i18nField)) {
				JSONObject i18JSON = (JSONObject)JSONObject.parse(i18nField);
				String lang = MessLib.sys_en;
				UserDto user = CawContext.getUser();
				if (user != null && !StringLib.isEmpty(user.getLang())) {
					lang = user.getLang();
				}

				String currentParticular = i18JSON.getString("particular_" + lang);
				rowData.setString(1, "particular", currentParticular);
			}
		}
		return true;
	}
}
