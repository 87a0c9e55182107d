/*
 * Local contract for VAT setting lookups that return result tables for business entities,
 * products, vendors, accounts and the entities a user may access, most of them as of a tax value
 * date.
 */
package com.zaldator.erp.vat.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.Date;

public interface VatTaxSettingLocal {

	public String getUseVatBe();
	
	public SqlTable getDefaultBeTaxSetting(Long beId, String vatType);
	
	public SqlTable getDefaultBeTaxSetting(Long beId, String vatType, Date taxValueDate);
	
	public SqlTable getProVatDetails(Long proId, Long taxCodeId, Date taxValueDate);
	
	public SqlTable getVenVatDetails(Long venId, Long proId, Long taxCodeId, Date taxValueDate);
	
	public SqlTable getUserAccessBe(Long userId);

	public SqlTable getAccVatDetails(Long beId, Long accId, Date taxValueDate);
}
