package com.zaldator.core.share.lib;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.UserSettingDto;
import com.zaldator.core.share.email.EmailBookDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's rights and own settings, read from the user's record: the user (admin: every right),
 * its roles in each business entity (userrole: beId, roleId) and the rights of each role on the
 * screens (roleright: menuCode and its functions, separated by ','), with the roles' rights on the fields
 * (fgrightsetting), its default business
 * entities (userdefbe), email book (useremailbook) and mail accounts (useremailsender).
 */
public class UserLib {

    /**
     * The user's rights: every right for an administrator (and for the system, uid 0); else on
     * each screen, in each business entity the user has a role in, the functions of those roles,
     * and in business entity 0 (any) the functions of all the user's roles.
     */
    public static UserRightInfo getRight(long uid) {
        UserRightInfo info = new UserRightInfo();
        if (uid == 0) {
            info.setMenuAdmin(true);
            return info;
        }
        SqlTable user = query("select admin from user where id = :uid", uid);
        if (user != null && user.size() > 0 && user.getBoolean(1, "admin")) {
            info.setMenuAdmin(true);
        }
        SqlTable roles = query("select beId, roleId from userrole where hId = :uid", uid);
        SqlTable rights = query("select b.beId, a.menuCode, a.funcs from roleright a, userrole b"
                + " where a.hId = b.roleId and b.hId = :uid", uid);
        SqlTable fieldRights = query("select r.beId, d.tableName, d.columnName, d.fieldRight"
                + " from fgrightsettingdetail d, fgrightsetting s, userrole r"
                + " where d.hId = s.id and s.roleId = r.roleId and r.hId = :uid", uid);
        for (int row = 1; roles != null && row <= roles.size(); row++) {
            if (roles.getLong(row, "beId") != 0) {
                info.getBeIds().add(roles.getLong(row, "beId"));
            }
        }
        Map<String, FrameRight> frameRights = new HashMap<>();
        for (int row = 1; rights != null && row <= rights.size(); row++) {
            String menuCode = rights.getString(row, "menuCode");
            for (long beId : new long[]{rights.getLong(row, "beId"), 0}) {
                FrameRight right = frameRights.computeIfAbsent(menuCode + "^" + beId, k -> withFieldRights(fieldRights, beId));
                for (String func : ConvertLib.toString(rights.getString(row, "funcs")).split(",")) {
                    if (!func.trim().isEmpty()) {
                        right.getRights().add(func.trim());
                    }
                }
                info.putFrameRight(menuCode, beId, right);
            }
        }
        return info;
    }

    /**
     * A right with the rights on the fields that the user's roles in the business entity (in any when beId is 0) set
     * (fgrightsetting): where they set a field differently, the least restrictive holds, as in RightLib.
     */
    private static FrameRight withFieldRights(SqlTable fieldRights, long beId) {
        FrameRight right = new FrameRight();
        for (int row = 1; fieldRights != null && row <= fieldRights.size(); row++) {
            if (beId == 0 || fieldRights.getLong(row, "beId") == beId) {
                right.getFieldRights().computeIfAbsent(fieldRights.getString(row, "tableName"), k -> new HashMap<>())
                        .merge(fieldRights.getString(row, "columnName"),
                                FieldRight.getFieldRight(fieldRights.getInteger(row, "fieldRight")),
                                (a, b) -> a.getLevel() <= b.getLevel() ? a : b);
            }
        }
        return right;
    }

    /** The user's own settings; the defaults for a user with none. */
    public static UserSettingDto getSetting(Long uid) {
        UserSettingDto setting = new UserSettingDto();
        long id = uid == null ? 0 : uid;
        SqlTable user = query("select followBE, enableEditTablePaging from user where id = :uid", id);
        if (user != null && user.size() > 0) {
            setting.setFollowBE(user.getBoolean(1, "followBE"));
            setting.setEnableEditTablePaging(user.getBoolean(1, "enableEditTablePaging"));
        }
        SqlTable defBes = query("select beId from userdefbe where hId = :uid order by itemNo", id);
        List<Long> beIds = new ArrayList<>();
        for (int row = 1; defBes != null && row <= defBes.size(); row++) {
            beIds.add(defBes.getLong(row, "beId"));
        }
        setting.setDefBeIds(beIds);
        SqlTable book = query("select name, email from useremailbook where hId = :uid order by itemNo", id);
        List<EmailBookDto> emailBook = new ArrayList<>();
        for (int row = 1; book != null && row <= book.size(); row++) {
            EmailBookDto dto = new EmailBookDto();
            dto.setName(book.getString(row, "name"));
            dto.setEmail(book.getString(row, "email"));
            emailBook.add(dto);
        }
        setting.setEmailBook(emailBook);
        setting.setEmailSender(query("select id, mailUser, mailAccount from useremailsender where hId = :uid order by itemNo", id));
        return setting;
    }

    private static SqlTable query(String sql, long uid) {
        MacQuery query = new MacQuery(sql);
        query.addParam("uid", uid);
        return CawDs.getSqlResult(query);
    }
}
