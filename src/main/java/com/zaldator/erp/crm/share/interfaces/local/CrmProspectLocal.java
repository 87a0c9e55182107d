/*
 * Local EJB contract for copying prospects to customers, updating linked customers and copying
 * customers to prospects, with JSON string inputs.
 */
package com.zaldator.erp.crm.share.interfaces.local;

import com.zaldator.core.share.message.CheckMsg;

import java.util.List;

public interface CrmProspectLocal {

	public CheckMsg wsCopyToCus(String prospectJson, String paramJson);

	public List<CheckMsg> wsUpdateCus(String prospectJson, String linkCusJson, String selectedFields);

	public CheckMsg wsCopyToProspect(String cusJson, String paramJson);
}
