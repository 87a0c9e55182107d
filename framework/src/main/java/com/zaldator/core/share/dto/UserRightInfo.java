package com.zaldator.core.share.dto;

import com.zaldator.core.share.server.CawGlobal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user's rights: the business entities the user works in, whether the user administers every
 * screen, and the rights on each screen (menu) in each business entity.
 */
public class UserRightInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The right of a screen the user may not use. */
    public static FrameRight noRight = new FrameRight();

    private static final FrameRight ALL = new FrameRight(FrameRight.VISIT, FrameRight.SAVE, FrameRight.SAVE_NEW,
            FrameRight.SAVE_OTHER, FrameRight.SAVE_AS, FrameRight.SAVE_AS_OTHER, FrameRight.OPEN_OTHER, FrameRight.DELETE,
            FrameRight.DELETE_OTHER, FrameRight.DELETE_APV, FrameRight.PRINT, FrameRight.PREVIEW);

    private boolean menuAdmin;
    private final Set<Long> beIds = new LinkedHashSet<>();
    private final Map<String, FrameRight> frameRights = new HashMap<>();

    /**
     * The user's right on the screen in the business entity: all of them for an administrator, noRight when none was
     * given. Asked by the name of a module that no menu is named after (oldso, consignCdn, vds), the right on the first
     * of the module's menus that the user holds.
     */
    public FrameRight getFrameRight(String menuCode, long beId) {
        if (menuAdmin) {
            return ALL;
        }
        FrameRight right = frameRights.get(menuCode + "^" + beId);
        if (right == null && CawGlobal.getNavMenu(menuCode) == null) {
            for (String menu : CawGlobal.getUdfMenu().getMenus(menuCode)) {
                right = right == null ? frameRights.get(menu + "^" + beId) : right;
            }
        }
        return right == null ? noRight : right;
    }

    public void putFrameRight(String menuCode, long beId, FrameRight right) {
        frameRights.put(menuCode + "^" + beId, right);
    }

    public boolean isMenuAdmin() {
        return menuAdmin;
    }

    public void setMenuAdmin(boolean menuAdmin) {
        this.menuAdmin = menuAdmin;
    }

    public Set<Long> getBeIds() {
        return beIds;
    }
}
