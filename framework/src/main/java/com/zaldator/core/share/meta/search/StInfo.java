package com.zaldator.core.share.meta.search;

import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.server.CawGlobal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table that searches read (a search's srcSt names one), with its joins to other such tables:
 * the relations listed for it, and those its lookup columns imply (a column whose pattern is a
 * lookup joins the table that lookup searches).
 */
public class StInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String CACHE_KEY = "stInfoCache";

    private String name;
    private String table;
    private String mess = "";
    private List<Relation> relations = new ArrayList<>();
    private transient Map<String, Relation> links;

    /** The join that starts at the column: a listed relation, or the one the column's lookup pattern implies. */
    public Relation getRelation(String col) {
        for (Relation relation : relations) {
            if (relation.getCol().equals(col)) {
                return relation;
            }
        }
        if (links == null) {
            links = initLinks();
        }
        return links.get(col);
    }

    private Map<String, Relation> initLinks() {
        Map<String, Relation> map = new LinkedHashMap<>();
        DdTable ddTable = CawGlobal.getDDTable(table);
        if (ddTable == null) {
            return map;
        }
        for (DdColumn col : ddTable.getColumn().values()) {
            CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
            if (!(pattern instanceof LookupPattern)) {
                continue;
            }
            StSearchInfo search = CawGlobal.getSearchInfoNoInit(pattern.getCode());
            if (search == null || search.getSrcSt() == null) {
                continue;
            }
            Relation relation = new Relation();
            relation.setCol(col.getName());
            relation.setTarSt(search.getSrcSt());
            relation.setTarCol(search.getStKey());
            map.put(col.getName(), relation);
        }
        return map;
    }

    /** Forgets the joins derived from the columns, so that changed patterns are read again. */
    public void resetInit() {
        links = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public List<Relation> getRelations() {
        return relations;
    }
}
