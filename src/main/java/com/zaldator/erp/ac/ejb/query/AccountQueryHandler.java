package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class AccountQueryHandler extends QueryRowHandler {
	@Override
	protected boolean pass(SqlTable rowData) {
		//AIType
		if (rowData.isFieldExist("AIType") && rowData.isFieldExist("AITypeMess")){
			String AIType = rowData.getString(1, "AIType");
			if(AIType != null && !AIType.equals("")){
				// AIType is used directly as a message key under the ce01_core prefix.
				rowData.setString(1, "AITypeMess", CawGlobal.getMess("ce01_core." + AIType));
			}
		}

		//ce01Module
		if (rowData.isFieldExist("ce01Module") && rowData.isFieldExist("ce01ModuleMess")){
			String ce01Module = rowData.getString(1, "ce01Module");
			if(ce01Module != null && !ce01Module.equals("")){
				Module module= CawGlobal.getModule(ce01Module);
				if(module!=null){
					rowData.setString(1, "ce01ModuleMess", CawGlobal.getMess(module.getMess()));
				}
			}
		}

		//ce01ModuleMessCode
		if (rowData.isFieldExist("ce01ModuleMess") && rowData.isFieldExist("ce01ModuleMessCode")){
			// This block runs after the ce01Module block, so a non-empty ce01ModuleMessCode
			// overrides the module's name already written to ce01ModuleMess.
			String ce01ModuleMessCode  = rowData.getString(1, "ce01ModuleMessCode");
			if(ce01ModuleMessCode != null && !ce01ModuleMessCode.equals("")){
				rowData.setString(1, "ce01ModuleMess", CawGlobal.getMess(ce01ModuleMessCode));
			}
		}

		//sTranType
		if(rowData.isFieldExist("sTranType") && rowData.isFieldExist("sTranTypeMess")){
			String sTranType = rowData.getString(1, "sTranType");
			if (sTranType != null && !sTranType.equals("")){
				rowData.setString(1, "sTranTypeMess", CawGlobal.getMess("ce01_ac." +sTranType));
			}
		}


		//orderType
		if(rowData.isFieldExist("orderType") && rowData.isFieldExist("orderTypeMess")){
			String sTranType = rowData.getString(1, "orderType");
			if (sTranType != null && !sTranType.equals("")){
				rowData.setString(1, "orderTypeMess", CawGlobal.getMess("ce01_ac." +sTranType));
				String tempMess = rowData.getValueStr(1, "orderTypeMess");
				// A result equal to the key itself, for example ce01_ac.XYZ for orderType XYZ, is
				// treated as no message, and the module named XYZ supplies the text instead. With
				// no such module, the key text stays.
				if(tempMess.equals("ce01_ac." +sTranType)){
					Module module = CawGlobal.getModule(sTranType);
					if(module != null){
						rowData.setString(1, "orderTypeMess",CawGlobal.getMess(module.getMess()));
					}
				}
			}
		}

		//tranType
		if(rowData.isFieldExist("tranType") && rowData.isFieldExist("tranTypeMess")){
			String tranType = rowData.getString(1, "tranType");
			if (tranType != null && !tranType.equals("")){
				rowData.setString(1, "tranTypeMess", CawGlobal.getMess("ce01_ac." +tranType));
				String tempMess = rowData.getValueStr(1, "tranTypeMess");
				// This uses the same fallback as orderType: the prefixed key first, then the
				// module name when the key comes back unchanged.
				if(tempMess.equals("ce01_ac." +tranType)){
					Module module = CawGlobal.getModule(tranType);
					if(module != null){
						rowData.setString(1, "tranTypeMess",CawGlobal.getMess(module.getMess()));
					}
				}
			}
		}

		//postStatus
		if(rowData.isFieldExist("postStatus") && rowData.isFieldExist("postStatusMess")){
			String postStatus = rowData.getString(1, "postStatus");
			if (postStatus != null && !postStatus.equals("")){
				OptionsPattern op = (OptionsPattern)CawCache.getObject("patternCache", "ac_postStatusOption");
				// Takes the first cached ac_postStatusOption item whose value equals postStatus.
				// With no match, postStatusMess is left as loaded.
				for(OptionItem oi: op.getItems()){
					if(oi.getValue().equals(postStatus)){
						rowData.setString(1, "postStatusMess",CawGlobal.getMess(oi.getLabel()));
						break;
					}
				}
			}
		}
		return true;
	}
	@Override
	protected void init() {
		//empty
	}
}
