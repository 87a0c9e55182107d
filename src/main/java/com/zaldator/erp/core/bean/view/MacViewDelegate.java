/*
 * Stateless helper that answers flag, membership and default-beId queries through static MacUtil
 * and MacBeanUtil calls, so results never depend on owner.
 */
package com.zaldator.erp.core.bean.view;

import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.interfaces.IViewHelper;
import com.zaldator.erp.core.share.util.MacUtil;

import java.io.Serializable;

public class MacViewDelegate implements Serializable {

	private static final long serialVersionUID = 1L;

	protected IViewHelper owner;

	public MacViewDelegate() {
	}

	public MacViewDelegate(IViewHelper beanHelper) {
		owner = beanHelper;
	}

	public boolean getFlag(String flagName) {
		return MacUtil.getFlag(flagName);
	}

	public boolean isIn(String name, String... keys) {
		return MacUtil.isIn(name, keys);
	}

	public long getDefBeId() {
		return MacBeanUtil.getDefBeId();
	}

}
