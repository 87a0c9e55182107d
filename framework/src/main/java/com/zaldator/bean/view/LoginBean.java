package com.zaldator.bean.view;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.PasswordLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.handler.LoginHandler;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.CawLoginData;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.NavMenuItem;
import com.zaldator.web.sysalert.SysAlertItem;
import com.zaldator.web.sysalert.render.AbstractAlertRender;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import javax.annotation.PreDestroy;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

/**
 * The sign-in of a browser session: checks a user's code and password against the program's
 * users (table user, whose password column holds the password as PasswordLib keeps it), runs
 * the parts' login handlers around that check, and keeps the signed-in user, whom LoginFilter
 * makes the user of each request of the session. It also gives the main page the user's navigation menu.
 */
@ManagedBean(name = LoginBean.NAME)
@SessionScoped
public class LoginBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The bean's name, under which the session holds it. */
    public static final String NAME = "loginBean";
    public static final String LOGIN_PAGE = "/login.xhtml";
    public static final String MAIN_PAGE = "/index.xhtml";

    private String code;
    private String password;
    private UserDto user;
    private List<MenuLine> menuLines;
    private long beId;
    private List<SelectItem> beItems;

    /** The action of the login page: signs in, or tells the user why not. */
    public String login() {
        FacesContext context = FacesContext.getCurrentInstance();
        CheckMsg msg = signIn(code, password, FacesUtil.getRequest(context).getRemoteAddr());
        password = null;
        if (!msg.isPass()) {
            context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg.getInfo_desc(), null));
            return null;
        }
        return MAIN_PAGE + "?faces-redirect=true";
    }

    /**
     * Signs the user of this code in when the password is theirs and no login handler refuses;
     * the user then is the current thread's user too.
     */
    public CheckMsg signIn(String code, String password, String ip) {
        CawLoginData data = new CawLoginData();
        data.setIp(ip);
        List<LoginHandler> handlers = new ArrayList<>();
        ServiceLoader.load(LoginHandler.class).forEach(handlers::add);
        for (LoginHandler handler : handlers) {
            CheckMsg msg = handler.checkLoginInfoBeforeLogin(code, data);
            if (msg != null && !msg.isPass()) {
                return msg;
            }
        }
        MacQuery query = new MacQuery("select id, code, password, admin from user where code = :code");
        query.addParam("code", code == null ? "" : code);
        SqlTable users = CawDs.getSqlResult(query);
        if (users == null || users.size() == 0 || password == null
                || !PasswordLib.matches(password, users.getString(1, "password"))) {
            return CheckMsgLib.createMsg(CawError.FAILED, "Wrong user code or password");
        }
        signedOut();
        UserDto signedIn = new UserDto();
        signedIn.setUid(users.getLong(1, "id"));
        signedIn.setUsercode(users.getString(1, "code"));
        signedIn.setUsername(users.getString(1, "code"));
        signedIn.setAdmin(users.getBoolean(1, "admin"));
        signedIn.setLang(MessLib.getMessInfo().getDefLangKey());
        user = signedIn;
        menuLines = null;
        beItems = null;
        beId = defaultBeId(signedIn.getUid());
        for (LoginHandler handler : handlers) {
            // the server's own work for the user signing in (the portals rebuild the products cache that the
            // user's own searches are limited to)
            CawContext.setUser(CawGlobal.getSysUser());
            handler.afterLogin(signedIn);
            CawContext.setUser(signedIn);
            handler.doAfterLogin(signedIn, data);
        }
        CawContext.setUser(signedIn);
        online(signedIn.getUid(), "insert into onlineuser (uid, sysType, kicked) values (:uid, 'WEB', '0')");
        return new CheckMsg();
    }

    /** The session's user is online (onlineuser, which the portals' cache jobs read) until the session ends. */
    @PreDestroy
    public void signedOut() {
        if (user != null) {
            online(user.getUid(), "delete from onlineuser where uid = :uid and sysType = 'WEB' limit 1");
        }
    }

    private static void online(long uid, String sql) {
        MacQuery query = new MacQuery(sql);
        query.addParam("uid", uid);
        try {
            CawDs.runUpdate(query);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The business entities the user may work in (the dept rows marked beDept of the user's roles; every one for an
     * administrator), as the choices of the main page and the screen page; looked up again while there are none.
     */
    public List<SelectItem> getBeItems() {
        if ((beItems == null || beItems.isEmpty()) && user != null) {
            UserRightInfo rights = UserLib.getRight(user.getUid());
            SqlTable depts = CawDs.getSqlResult(new MacQuery("select id, code, `desc` from dept where id > 0 and beDept = 1 order by code"));
            List<SelectItem> items = new ArrayList<>();
            for (int row = 1; depts != null && row <= depts.size(); row++) {
                long id = depts.getLong(row, "id");
                if (rights.isMenuAdmin() || rights.getBeIds().contains(id)) {
                    items.add(new SelectItem(id, depts.getString(row, "code") + " " + depts.getString(row, "desc")));
                }
            }
            beItems = items;
        }
        return beItems == null ? new ArrayList<>() : beItems;
    }

    /** The user's first default business entity (userdefbe), else the first one the user may use. */
    private long defaultBeId(long uid) {
        List<Long> defaults = UserLib.getSetting(uid).getDefBeIds();
        if (defaults != null && !defaults.isEmpty() && defaults.get(0) > 0) {
            return defaults.get(0);
        }
        List<SelectItem> items = getBeItems();
        return items.isEmpty() ? 0 : (Long) items.get(0).getValue();
    }

    /** The business entity the user chose, on which every screen opens unless its address names another. */
    public long getBeId() {
        if (beId == 0 && user != null && !getBeItems().isEmpty()) {
            beId = (Long) getBeItems().get(0).getValue();
        }
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    /**
     * The business entity of this session's user, or 0 without a signed-in user.
     */
    public static long currentBeId() {
        Object bean = FacesUtil.getSessionMap().get(NAME);
        return bean instanceof LoginBean ? ((LoginBean) bean).getBeId() : 0;
    }

    /**
     * The business entity chosen on a screen: the screen opens again on it.
     */
    public void changeBe() throws java.io.IOException {
        javax.faces.context.ExternalContext external = FacesContext.getCurrentInstance().getExternalContext();
        javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) external.getRequest();
        String menuCode = request.getParameter("menuCode");
        String address = request.getContextPath() + FacesContext.getCurrentInstance().getViewRoot().getViewId()
                + "?beId=" + beId + (menuCode == null ? "" : "&menuCode=" + menuCode);
        external.redirect(address);
    }

    /** Ends the session and goes back to the login page. */
    public String logout() {
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
        return LOGIN_PAGE + "?faces-redirect=true";
    }

    /** The signed-in user's unread system alerts, shown on the main page. */
    public List<SysAlertItem> getAlerts() {
        return SysAlertItem.userAlerts();
    }

    /**
     * An alert's button on the main page (request parameters alertId, alertAction): the alert's
     * renderer handles its action (decodeAlert), whose scripts the page runs.
     */
    public void alertAction() {
        SysAlertItem item = SysAlertItem.findItem(FacesUtil.getRequestParamMap().get("alertId"));
        if (item != null && item.getAlertObj() != null) {
            AbstractAlertRender.getRender(item).decodeAlert(FacesContext.getCurrentInstance(), item,
                    FacesUtil.getRequestParamMap().get("alertAction"));
        }
    }

    /** The user's navigation menu, one line an item, each below its folder. */
    public List<MenuLine> getMenuLines() {
        if (menuLines == null) {
            List<MenuLine> lines = new ArrayList<>();
            for (NavMenuItem item : WebUtil.getUserConfig().getNavMenu().getRoot().getChildren()) {
                addLines(lines, item, 0);
            }
            menuLines = lines;
        }
        return menuLines;
    }

    private static void addLines(List<MenuLine> lines, NavMenuItem item, int level) {
        lines.add(new MenuLine(item, level));
        for (NavMenuItem child : item.getChildren()) {
            addLines(lines, child, level + 1);
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The signed-in user; null before the sign-in. */
    public UserDto getUser() {
        return user;
    }

    /**
     * A line of the main page's menu: the item's label, its depth below the top, and for a screen
     * (an item whose src names a screen) the view path that opens it for the item's menu code.
     */
    public static class MenuLine implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int level;
        private final String label;
        private final String viewPath;

        MenuLine(NavMenuItem item, int level) {
            MenuItemConfig config = CawGlobal.getNavMenu(item.getCode());
            this.level = level;
            this.label = config == null ? item.getCode() : CawGlobal.getMess(config.getMessCode());
            this.viewPath = item.getSrc() == null || item.getSrc().isEmpty() ? null
                    : "/view/" + item.getSrc() + ".xhtml?menuCode=" + item.getCode();
        }

        public int getLevel() {
            return level;
        }

        public String getLabel() {
            return label;
        }

        /** The path of the screen's view in the web application; null for a folder. */
        public String getViewPath() {
            return viewPath;
        }
    }
}
