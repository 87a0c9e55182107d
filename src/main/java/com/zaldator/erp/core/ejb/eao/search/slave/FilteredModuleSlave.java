/*
 * Replaces a module lookup's result with a list built from the navigation menus whose keys are in
 * the "menuCache" cache. afterDatalookup walks the cache keys and resolves each one to its menu.
 * It keeps menus that point to a known application module and that pass the per-search rules and
 * the quick search; for "aiCodeModule" it then appends a fixed beId entry. The kept menus are
 * numbered, sorted by the requested format sorts or else by description, and only the requested
 * page is copied into the result, while the total row count covers every kept menu. When the cache
 * is absent the result is not touched.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.Local;
import javax.ejb.Stateless;

import net.sf.ehcache.Ehcache;

@Stateless(name = "ce01_core/filteredModuleSlave")
@Local(SearchSlave.class)
public class FilteredModuleSlave extends SearchSlaveAdapter {
    public FilteredModuleSlave() {
    }

    public void afterDatalookup(SearchResult result, StParameter param) {
        SqlTable sqlTable = StLookupLib.createEmptyLookupTable();
        String quickSearchStr = param.getQuickSearchStr();
        Ehcache cache = CawCache.getCache("menuCache");
        if (cache != null) {
            // Raised only alongside each menus.add, so it always equals menus.size() and becomes
            // the total row count the caller pages over.
            int allKeySize = 0;
            List<MenuItemConfig> menus = new ArrayList();
            // Set of menu codes for the application modules; a menu is kept only if its code is in
            // this set.
            Set<String> allAppModule = MacUtil.getAllModule("caw");
            Iterator keyIterator = cache.getKeys().iterator();

            // The nested do-while loops skip keys whose menu is missing, is a folder or has no
            // module; the loop ends only through the return once the keys run out.
            while(true) {
                String key;
                MenuItemConfig menu;
                do {
                    do {
                        do {
                            if (!keyIterator.hasNext()) {
                                // Appended after all cached menus, so the beId entry gets the
                                // highest id but still takes its place in the sort below; it must
                                // pass the same quick-search match on its code or message text.
                                if (param.getStSearch().equals("aiCodeModule")) {
                                    MenuItemConfig beIdMenu = new MenuItemConfig();
                                    beIdMenu.setCode("beId");
                                    beIdMenu.setMessCode("core.beId");
                                    if (!StringLib.isEmpty(quickSearchStr)) {
                                        Pattern p = StringLib.getSearchPattern(quickSearchStr, true);
                                        boolean found = StringLib.isContainValue(p, new String[]{"beId", CawGlobal.getMess("core.beId")});
                                        if (found) {
                                            menus.add(beIdMenu);
                                            ++allKeySize;
                                        }
                                    } else {
                                        menus.add(beIdMenu);
                                        ++allKeySize;
                                    }
                                }

                                SqlTable tempSortingTable = StLookupLib.createEmptyLookupTable();
                                // Ids are given in discovery order before sorting, so they stay
                                // with their menus: menus found as A, B, C get ids 1, 2, 3, and
                                // sorting them by description to C, A, B yields ids 3, 1, 2.
                                int tempId = 1;

                                int endRow;
                                for(Iterator menuIterator = menus.iterator(); menuIterator.hasNext(); ++tempId) {
                                    MenuItemConfig mic = (MenuItemConfig)menuIterator.next();
                                    endRow = tempSortingTable.addRow();
                                    tempSortingTable.setLong(endRow, "id", (long)tempId);
                                    tempSortingTable.setLong(endRow, "st_id", (long)tempId);
                                    tempSortingTable.setString(endRow, "code", mic.getCode());
                                    tempSortingTable.setString(endRow, "st_code", mic.getCode());
                                    tempSortingTable.setString(endRow, "desc", CawGlobal.getMess(mic.getMessCode()));
                                    tempSortingTable.setString(endRow, "st_desc", CawGlobal.getMess(mic.getMessCode()));
                                }

                                // Each format sort becomes a SortField on the named column, so a
                                // sort can use any column filled above, such as code or desc; with
                                // no sorts the rows are ordered by desc.
                                if (param.getFormat() != null && param.getFormat().getSorts() != null && param.getFormat().getSorts().size() > 0) {
                                    List<SortField> sortFields = new ArrayList();
                                    Iterator sortIterator = param.getFormat().getSorts().iterator();

                                    while(sortIterator.hasNext()) {
                                        FormatSort fs = (FormatSort)sortIterator.next();
                                        SortField sortField = new SortField();
                                        sortField.setFieldName(fs.getColName());
                                        sortField.setAscending(fs.isAscending());
                                        sortFields.add(sortField);
                                    }

                                    SqlTableLib.sort(sortFields, tempSortingTable);
                                } else {
                                    MacSqlTableLib.changeOrder(tempSortingTable, new String[]{"desc"});
                                }

                                // The requested end row is clamped to the table size. For example,
                                // with 7 matches and rows 1 to 20 requested, rows 1 to 7 are
                                // copied. Start and end rows are treated as 1-based and inclusive;
                                // no end row (0) asks for all rows.
                                int[] rows = StLookupLib.getStartEndRow(param, tempSortingTable.size());
                                endRow = rows[1];

                                for(int i = rows[0]; i <= endRow; ++i) {
                                    SqlTableLib.copyRow(i, tempSortingTable, sqlTable);
                                }

                                result.setResultTable(sqlTable);
                                // The total counts all kept menus, not only the rows copied for
                                // this page.
                                result.setTotalRows(allKeySize);
                                return;
                            }

                            Object obKey = keyIterator.next();
                            key = (String)obKey;
                            // Cache keys are read as menu codes; a key with no menu is skipped.
                            menu = CawGlobal.getNavMenu(key);
                        } while(menu == null);
                    } while(menu.isFolder());
                } while(menu.getModule() == null);

                // An empty module value counts as no module, and the menu code must also be in the
                // application module set.
                if (!menu.getModule().isEmpty() && allAppModule.contains(menu.getCode())) {
                    if (param.getStSearch().equals("aiCodeModule")) {
                        // only transaction, maintenance or user-defined modules that have a search definition
                        if (!"TRAN".equals(menu.getmType()) && !"FM".equals(menu.getmType()) && !menu.isUdf()) {
                            continue;
                        }

                        // A module with no cached search definition cannot be offered for this
                        // search, so it is skipped.
                        StSearchInfo search = (StSearchInfo)CawCache.getObject(StSearchInfo.CACHE_KEY, menu.getCode());
                        if (search == null) {
                            continue;
                        }
                    }

                    Module m = CawGlobal.getModule(menu.getModule());
                    // The module must exist; for "mainFooterModule" it must also carry a
                    // "mainFooter" parameter, while other searches need only the module.
                    if (m != null && (!param.getStSearch().equals("mainFooterModule") || m.getParam().containsKey("mainFooter"))) {
                        if (!StringLib.isEmpty(quickSearchStr)) {
                            // Matched against both the menu code and its message text, so a quick
                            // search can hit either one.
                            Pattern p = StringLib.getSearchPattern(quickSearchStr, true);
                            boolean found = StringLib.isContainValue(p, new String[]{menu.getCode(), CawGlobal.getMess(menu.getMessCode())});
                            if (found) {
                                menus.add(menu);
                                ++allKeySize;
                            }
                        } else {
                            menus.add(menu);
                            ++allKeySize;
                        }
                    }
                }
            }
        }
    }
}
