/*
 * Edits the print count settings of one business entity and saves only the rows whose setting
 * fields were edited. On initialization, loadSetting builds table from the stored rows, adds a
 * default row for each printing menu item and provider that has no stored row, then keeps a
 * snapshot in lastTable. On "save", actionPerformed compares table with lastTable row by row, so
 * both must keep the same row order. After the write it reloads, which also refreshes the
 * snapshot.
 */
package com.zaldator.bean.view.module;

import com.zaldator.bean.util.SqlTableDataUtil;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebMessage;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The screen of the print count settings of a business entity: the settings being edited and
 * the ones last saved. A row stands for each provider of a menu item that prints (its module's
 * reports), the entity's printcountsetting row where it has one; the command "save" writes the
 * rows whose settings changed.
 */
@ManagedBean(name = "printCountSetting")
@ViewScoped
public class PrintCountSettingBean extends ViewBean implements ViewListener {

    private static final long serialVersionUID = 1L;

    /**
     * Only these columns decide whether a row counts as changed; edits to any other column, such
     * as the screen-only ones, do not cause a save on their own.
     */
    private static final String[] SETTING_FIELDS = {"printCount", "controlType", "allowNoApv", "prtApvQrcode", "directPrint", "printSetting"};

    /**
     * The working rows bound to the screen, with the stored columns plus four screen-only ones.
     */
    private SqlTable table;
    /**
     * The snapshot from the last load, read by actionPerformed.
     */
    private SqlTable lastTable;

    @Override
    protected void initialized() {
        loadSetting();
    }

    @Override
    public void actionPerformed(ViewActionEvent event) {
        if ("save".equals(event.getActionCommand())) {
            // Collects the rows to write, each copied field by field from table.
            SqlTable changed = table.genEmptyTable();
            // Rows are 1-based, and row n of table is compared with row n of lastTable.
            for (int row = 1; row <= table.size(); row++) {
                for (String field : SETTING_FIELDS) {
                    // Values are compared in the text form ConvertLib gives them, and
                    // Objects.equals also accepts null on either side.
                    if (!Objects.equals(ConvertLib.toString(table.getValue(row, field)), ConvertLib.toString(lastTable.getValue(row, field)))) {
                        int index = changed.addRow();
                        for (String name : table.getFieldsName()) {
                            changed.setValue(index, name, table.getValue(row, name));
                        }
                        // One differing field is enough, so the row is added only once.
                        break;
                    }
                }
            }
            // The changed table is passed on even when no row differs.
            SqlTableDataUtil.save("printcountsetting", changed);
            // Rebuilds table and lastTable, so the next save is compared with what was just
            // written.
            loadSetting();
            MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("saveSuccess"));
        }
    }

    /** Reads the entity's settings, a new row (as the table's defaults) for each printing menu item and provider without one. */
    private void loadSetting() {
        // Matching below scans every stored row, so screen order comes from the sorted menu codes
        // and provider lists, not from this query.
        MacQuery query = new MacQuery("select * from printcountsetting where beId = :beId order by menuCode, provider");
        query.addParam("beId", getBeId());
        SqlTable stored = CawDs.getSqlResult(query);
        // Starts from the stored table's columns, with no rows.
        table = stored.genEmptyTable();
        table.addField(new SqlTableField("changed", Boolean.class));
        table.addField(new SqlTableField("userName", String.class));
        table.addField(new SqlTableField("lastModifyUid", Long.class));
        table.addField(new SqlTableField("lastModifyDate", Date.class));
        List<String> menuCodes = new ArrayList<>();
        // Every key of the menu cache is a candidate, but only printing menu items add rows.
        for (Object key : CawCache.getCache(CawGlobal.MENU_CACHE).getKeys()) {
            menuCodes.add(key.toString());
        }
        // Natural order: for example, codes "sal" and "inv" become "inv", "sal", which gives a
        // stable row order between loads.
        menuCodes.sort(null);
        for (String menuCode : menuCodes) {
            MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
            // A missing menu item, or one without the Print function, yields null, and the inner
            // loop then adds nothing.
            List<String> providers = menu == null || !menu.withFunc("Print") ? null : CawGlobal.getProviderCodeByModule(menu.getModule());
            for (int i = 0; providers != null && i < providers.size(); i++) {
                int row = table.addRow();
                int found = 0;
                // If several stored rows match, the last one wins because found is overwritten.
                for (int j = 1; j <= stored.size(); j++) {
                    if (menuCode.equals(stored.getString(j, "menuCode")) && providers.get(i).equals(stored.getString(j, "provider"))) {
                        found = j;
                    }
                }
                // A found of 0 means no match, since stored rows start at 1.
                if (found > 0) {
                    for (String name : stored.getFieldsName()) {
                        table.setValue(row, name, stored.getValue(found, name));
                    }
                } else {
                    // These defaults are also in the snapshot, so an untouched default row is
                    // never written.
                    table.setValue(row, "id", 0L);
                    table.setValue(row, "beId", getBeId());
                    table.setValue(row, "menuCode", menuCode);
                    table.setValue(row, "module", menu.getModule());
                    table.setValue(row, "provider", providers.get(i));
                    table.setValue(row, "printCount", 0);
                    table.setValue(row, "controlType", "");
                    table.setValue(row, "allowNoApv", false);
                    table.setValue(row, "prtApvQrcode", true);
                    table.setValue(row, "directPrint", false);
                    table.setValue(row, "printSetting", 0L);
                }
                // These screen-only columns are reset on every row, stored or default.
                table.setValue(row, "changed", false);
                table.setValue(row, "userName", "");
                table.setValue(row, "lastModifyUid", 0L);
            }
        }
        // Taken after the defaults are filled in, so only edits made after this point count.
        lastTable = table.genCopy();
    }

    public long getBeId() {
        // Returns 0 when the view has no data, and the query then asks for beId 0.
        return getViewData() == null ? 0 : getViewData().getBeId();
    }

    public SqlTable getTable() {
        return table;
    }

    /**
     * A table set here is still compared with lastTable by row position on save.
     */
    public void setTable(SqlTable table) {
        this.table = table;
    }

    public SqlTable getLastTable() {
        return lastTable;
    }

    public void setLastTable(SqlTable lastTable) {
        this.lastTable = lastTable;
    }
}
