/*
 * Hooks into login for the customer portal. After a portal user logs in, it puts the user id into
 * a one-row table and passes it to the accessible product cache schedule. The other hooks return
 * null or an empty cookie set.
 */
package com.zaldator.erp.cusrnp.share.handler;

import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.handler.LoginHandler;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.CawLoginData;
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;
import com.zaldator.erp.cusrnp.share.util.CusrnpUtil;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * Login Handler for Customer Portal
 */
public class CusrnpLoginHandler implements LoginHandler {

	@Override
	public CheckMsg checkLoginInfoBeforeLogin(String currentUserId, CawLoginData bean) {
		return null;
	}

	@Override
	public void afterLogin(UserDto currentUserDto) {
		if (currentUserDto == null) {
			return;
		}

		long uid = currentUserDto.getUid();
		// Only a positive uid that belongs to a portal user triggers the cache run; other users
		// log in without it.
		if (uid > 0 && CusrnPortalUtil.isCustomerPortalUser(uid)) {
			// The schedule call takes a table plus the name of its user id column, so a single-row
			// table with one userId field is built here.
			SqlTable userList = new SqlTable();
			userList.addField(new SqlTableField("userId", Long.class));
			int rowIndex = userList.addRow();
			userList.setLong(rowIndex, "userId", uid);
			// run the accessible product cache schedule for this user
			CusrnpUtil.runAccessProCacheSchedule(userList, "userId");
		}
	}

	@Override
	public String afterNnlKeyExpired(String keyId) {
		return null;
	}

	@Override
	public Set<Cookie> afterNnlKeyLogin(String keyId) {
        return new HashSet<>();
	}

	@Override
	public String afterNnlKeyLogout(String keyId) {
		return null;
	}
}
