/*
 * Hooks login events for the vendor portal. After a vendor portal user logs in, it starts the
 * accessible-product cache schedule for that single user. The other hooks do nothing and return
 * null or an empty cookie set.
 */
package com.zaldator.erp.venrnp.share.handler;

import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.handler.LoginHandler;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.CawLoginData;
import com.zaldator.erp.venrnp.share.util.VenrnPortalUtil;
import com.zaldator.erp.venrnp.share.util.VenrnpUtil;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;

public class VenrnpLoginHandler implements LoginHandler {

  @Override
  public CheckMsg checkLoginInfoBeforeLogin(String loginName, CawLoginData data) {
    return null;
  }

  @Override
  public void afterLogin(UserDto user) {
    // A null user or a uid of zero or less is skipped, so the schedule runs only for a real user
    // id.
    if (user == null) return;
    long uid = user.getUid();
    if (uid > 0 && VenrnPortalUtil.isVendorPortalUser(uid)) {
      // To Run Accessible Pro Cache Schedule (after login)
      SqlTable userList = new SqlTable();
      userList.addField(new SqlTableField("userId", Long.class));
      int r = userList.addRow();
      userList.setLong(r, "userId", uid);
      VenrnpUtil.runAccessProCacheSchedule(userList, "userId");
    }
  }

  @Override
  public String afterNnlKeyExpired(String nnlKey) {
    return null;
  }

  @Override
  public Set<Cookie> afterNnlKeyLogin(String nnlKey) {
    return new HashSet<Cookie>();
  }

  @Override
  public String afterNnlKeyLogout(String userKey) {
    return null;
  }
}
