package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.entity.SqlEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A save of an entity. sqlBefore runs in the save's transaction before its rows are written,
 * sqlAfter and sqlAfterDtos after them; with insertMir the stored revision is first copied to
 * the mirror tables. skip_checkerMethod names checker methods (class name to method names) that
 * this save does not run.
 */
public class SeSaveParam extends SeCurdParam {

    private SqlEntity sqlEntity;
    private boolean insertMir;
    private List<String> sqlBefore = new ArrayList<>();
    private List<String> sqlAfter = new ArrayList<>();
    private final List<SeRunSqlDto> sqlAfterDtos = new ArrayList<>();
    private Map<String, Set<String>> skip_checkerMethod = new HashMap<>();

    public SeSaveParam(String module) {
        super(module);
    }

    public SqlEntity getSqlEntity() {
        return sqlEntity;
    }

    public void setSqlEntity(SqlEntity sqlEntity) {
        this.sqlEntity = sqlEntity;
    }

    public boolean isInsertMir() {
        return insertMir;
    }

    public void setInsertMir(boolean insertMir) {
        this.insertMir = insertMir;
    }

    public List<String> getSqlBefore() {
        return sqlBefore;
    }

    public List<String> getSqlAfter() {
        return sqlAfter;
    }

    public void setSqlAfter(List<String> sqlAfter) {
        this.sqlAfter = sqlAfter == null ? new ArrayList<>() : sqlAfter;
    }

    public List<SeRunSqlDto> getSqlAfterDtos() {
        return sqlAfterDtos;
    }

    public Map<String, Set<String>> getSkip_checkerMethod() {
        return skip_checkerMethod;
    }

    public void setSkip_checkerMethod(Map<String, Set<String>> skip_checkerMethod) {
        this.skip_checkerMethod = skip_checkerMethod == null ? new HashMap<>() : skip_checkerMethod;
    }
}
