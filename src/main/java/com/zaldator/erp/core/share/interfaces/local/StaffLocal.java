/*
 * Looks up a user's default staff entry as a StLookupDto.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.meta.search.StLookupDto;

public interface StaffLocal {

    StLookupDto getUserDefStaff(long uId);
}
