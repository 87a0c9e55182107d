/*
 * Configures modules and menus built from the attribute template. initModuleInfo parses a row's
 * backEndInfo JSON into AttributeOption, copies its values into the module parameters and
 * registers the module with UdfAttTemplateUtil. It then substitutes the module name for "@module@"
 * in every parameter. handleMenu adds print functions on top of the inherited menu setup.
 */
package com.zaldator.erp.core.share.template;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.CawUeHelper;
import com.zaldator.erp.core.share.util.UdfAttTemplateUtil;

public class AttributeTemplateHelper extends CawUeHelper {

	private static final long serialVersionUID = 1L;

	public void initModuleInfo(SqlTable ue,int row,Module module){
		String jsonStr = ue.getString(row, "backEndInfo");
		if(!StringLib.isEmpty(jsonStr)){
			AttributeOption option = JSON.parseObject(jsonStr,AttributeOption.class);
			module.setUseAttach(option.isSupportAttachment());
			module.getParam().put("appModule", option.getAppModule());
			module.getParam().put("dupCount", ConvertLib.toString(option.getDupCount()));
			module.getParam().put("template", "attribute");
			UdfAttTemplateUtil.addUdfModule(module.getName(), option.getAppModule());
		}else{
			// Empty backEndInfo only turns attachments off; any existing parameters are still
			// substituted below.
			module.setUseAttach(false);
		}
		if(module.getParam()!= null){
			for(String key: module.getParam().keySet()) {
	        	String value = module.getParam().get(key);
	        	// Example: a module named "inv" with appModule "@module@Sub" ends up with
	        	// appModule "invSub". Replacing an existing key's value leaves the iterated key
	        	// set unchanged.
	        	module.getParam().put(key, value.replace("@module@", module.getName()));
	        }
		}
	}
	
	public void initDataDictInfo(SqlTable ue,int row,Module module,DdTable dTable) {
		
	}

	public void initMenuInfo(SqlTable ue,int row,MenuItemConfig smenu) {
		smenu.getParam().put("template", "attribute");
	}

	@Override
	public void handleMenu(MenuItemConfig smenu,SqlTable ue,int row) {
		if(smenu!=null){		
			super.handleMenu(smenu, ue, row);
			Module module = CawGlobal.getModule(smenu.getModule());
			// Print and Preview are added only when CawGlobal knows the menu's module.
			if(module != null){
				smenu.getFuncs().add("Print");
				smenu.getFuncs().add("Preview");
			}
		}
	}
}
