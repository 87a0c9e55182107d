package com.zaldator.core.share.meta.search;

import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A search (lookup): the table it reads (srcSt, an StInfo), the module whose access rights guard
 * it, its default condition (SQL in which #path# names a joined table, such as #cus# or
 * #cus.staffId.staff#), conditions bound to it, the columns it shows (sysFormats, keyed by
 * language index, -1 the default) and the slave beans that take part in it.
 * initInfoData works out the alias of each joined table that the columns and conditions name.
 */
public class StSearchInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String CACHE_KEY = "stSearchCache";

    private static final Pattern PATH = Pattern.compile("#([A-Za-z_][\\w.]*)#");

    private String name;
    private String mess = "";
    private String srcSt;
    /** The table read under the st's name, where it is not the st's own table ("" for the st's own). */
    private String table = "";
    private String stKey = "id";
    private String accessModule = "";
    private String accessField = "";
    private String defCond = "";
    private String genSqlEJBClass = "";
    private boolean supportUdfCond = true;
    private List<Slave> slave = new ArrayList<>();
    private List<FormatCond> bindConds = new ArrayList<>();
    private Map<Long, Format> sysFormats = new LinkedHashMap<>();
    private UdfLookupInfo udfLookup = new UdfLookupInfo();
    private Map<String, String> tableAlias;

    /** Works out the alias of the searched table and of each table that the columns and conditions reach. */
    public void initInfoData() {
        Map<String, String> alias = new LinkedHashMap<>();
        alias.put(srcSt, srcSt);
        for (Format format : sysFormats.values()) {
            for (FormatCol col : format.getCols()) {
                addPaths(alias, col.getColName());
            }
        }
        Matcher m = PATH.matcher(defCond == null ? "" : defCond);
        while (m.find()) {
            addPath(alias, m.group(1));
        }
        for (FormatCond cond : bindConds) {
            m = PATH.matcher(cond.getCondString() + " " + cond.getLeftField());
            while (m.find()) {
                addPath(alias, m.group(1));
            }
        }
        tableAlias = alias;
    }

    /** For "src.fk.tar.code" adds the table paths "src.fk.tar" (and any longer chains) it passes through. */
    private void addPaths(Map<String, String> alias, String colPath) {
        if (colPath == null) {
            return;
        }
        String[] parts = colPath.split("\\.");
        StringBuilder path = new StringBuilder(parts[0]);
        for (int i = 2; i < parts.length - 1; i += 2) {
            path.append('.').append(parts[i - 1]).append('.').append(parts[i]);
            addPath(alias, path.toString());
        }
    }

    private void addPath(Map<String, String> alias, String path) {
        if (!alias.containsKey(path)) {
            alias.put(path, "t" + alias.size());
        }
    }

    /** Forgets the worked-out aliases, so that they follow the next change. */
    public void resetInit() {
        tableAlias = null;
    }

    /** Alias of each table path the search reaches; the searched table keeps its own name. */
    public Map<String, String> getTableAlias() {
        if (tableAlias == null) {
            initInfoData();
        }
        return tableAlias;
    }

    /** The message code of a column path ("table.col" or "table.fk.target.col") or of a column of the searched table. */
    public String getFieldMess(String field) {
        for (Format format : sysFormats.values()) {
            for (FormatCol col : format.getCols()) {
                if (field.equals(col.getColName()) && col.getColMess() != null && !col.getColMess().isEmpty()) {
                    return col.getColMess();
                }
            }
        }
        String[] parts = field.split("\\.");
        String table = parts.length > 2 ? parts[parts.length - 2] : srcSt;
        StInfo stInfo = CawGlobal.getStInfo(table);
        DdTable ddTable = CawGlobal.getDDTable(stInfo == null ? table : stInfo.getTable());
        DdColumn col = ddTable == null ? null : ddTable.getColumn().get(parts[parts.length - 1]);
        return col == null ? field : col.getMess();
    }

    /** The columns shown for a language index; the default ones (-1) when that language has none. */
    public Format getI18nSysFormats(int langIndex) {
        Format format = sysFormats.get((long) langIndex);
        return format != null ? format : sysFormats.get(-1L);
    }

    /** The default columns, which a user's own layout starts from. */
    public Format getUdfSysFormat() {
        return sysFormats.get(-1L);
    }

    public Map<Long, Format> getSysFormats() {
        return sysFormats;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getSrcSt() {
        return srcSt;
    }

    public void setSrcSt(String srcSt) {
        this.srcSt = srcSt;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getStKey() {
        return stKey;
    }

    public void setStKey(String stKey) {
        this.stKey = stKey;
    }

    public String getAccessModule() {
        return accessModule;
    }

    public void setAccessModule(String accessModule) {
        this.accessModule = accessModule;
    }

    public String getAccessField() {
        return accessField;
    }

    public void setAccessField(String accessField) {
        this.accessField = accessField;
    }

    public String getDefCond() {
        return defCond;
    }

    public void setDefCond(String defCond) {
        this.defCond = defCond;
    }

    public String getGenSqlEJBClass() {
        return genSqlEJBClass;
    }

    public void setGenSqlEJBClass(String genSqlEJBClass) {
        this.genSqlEJBClass = genSqlEJBClass;
    }

    public boolean isSupportUdfCond() {
        return supportUdfCond;
    }

    public void setSupportUdfCond(boolean supportUdfCond) {
        this.supportUdfCond = supportUdfCond;
    }

    public List<Slave> getSlave() {
        return slave;
    }

    public List<FormatCond> getBindConds() {
        return bindConds;
    }

    public UdfLookupInfo getUdfLookup() {
        return udfLookup;
    }
}
