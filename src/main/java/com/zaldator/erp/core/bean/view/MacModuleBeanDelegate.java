/*
 * Gives a module page's helper its context: module, menu code, entity, and the entity's main and
 * footer tables, all read from the module controller the owner supplies, with defaults when there
 * is none. Several methods call back into the owner (getBeId, getEntity, getFTName) instead of
 * into this class, so an owner that overrides one of them changes what the others return. The last
 * three lookups go to MacUtil, keyed by the owner's getBeId.
 */
package com.zaldator.erp.core.bean.view;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.interfaces.IModuleHelper;
import com.zaldator.erp.core.share.util.MacUtil;

public class MacModuleBeanDelegate extends MacViewBeanDelegate implements IModuleHelper {

	private static final long serialVersionUID = 1L;

	/**
	 * The same helper that is given to the superclass, kept with its module type so module-only
	 * calls such as getModuleController need no cast.
	 */
	protected IMacModuleBeanHelper owner;

	public MacModuleBeanDelegate(IMacModuleBeanHelper beanHelper) {
		super(beanHelper);
		this.owner = beanHelper;
	}

	/*-----------------------------------------------------	Get Controller	--------------------------------------------------------*/

	public String getModule() {
		ModuleController c = owner.getModuleController();
		// Without a controller, the string getters return "" and getBeId returns 0.
		if (c == null) return "";
		return c.getModule();
	}

	public String getMenuCode() {
		ModuleController c = owner.getModuleController();
		if (c == null) return "";
		return c.getMenuCode();
	}

	public boolean isNewRecord() {
		// A record counts as new while the id column of main-data row 1 is 0.
		return getMainData().getLong(1, "id") == 0;
	}

	public long getBeId() {
		ModuleController c = owner.getModuleController();
		if (c == null) return 0;
		return c.getBeId();
	}

	public long getFMDefBeId() {
		Long beId = owner.getBeId();
		// Falls back to the owner's default when its own id is 0; for example, 0 with a default of
		// 7 gives 7, while any nonzero id is kept.
		if(beId == 0) beId = owner.getDefBeId();
		return beId;
	}

	// Entity
	public SqlEntity getEntity() {
		ModuleController controller = owner.getModuleController();
		if (controller == null) return null;
		return controller.getEntity();
	}

	// Main Table Name
	public String getMTName() {
		SqlEntity entity = owner.getEntity();
		if(entity == null) {
			return null;
		}
		return entity.getMainTableName();
	}

	// Main Data
	public SqlTable getMainData() {
		SqlEntity entity = owner.getEntity();
		if(entity == null) {
			return null;
		}
		return entity.getMainData();
	}

	// Footer Table Name
	public String getFTName() {
		// The footer name is the owner's variable mainFooterName read as a string; an empty value
		// gives "".
		if(!StringLib.isEmpty(ConvertLib.toString(owner.getVariable("mainFooterName")))) return ConvertLib.toString(owner.getVariable("mainFooterName"));
		return "";
	}

	public SqlTable getMainFooter() {
		// Fetches the footer table from this delegate's entity, and only when the owner reports a
		// nonempty footer name.
		if(!StringLib.isEmpty(owner.getFTName())) {
			return getEntity().getData(owner.getFTName());
		}
		return null;
	}

	// Footer Table ID
	public String getMainFooterId() {
		// The footer id and the footer name are the same value.
		return owner.getFTName();
	}

	/*-----------------------------------------------------------------------------------------------------------------------*/

	public int getAmtDecimal() {
		return MacUtil.getAmtDecimal(owner.getBeId());
	}

	public Long getCoaSetId() {
		return MacUtil.getCoaSetId(owner.getBeId());
	}

	public Long getDomCurId() {
		return MacUtil.getDomCurId(owner.getBeId());
	}
}
