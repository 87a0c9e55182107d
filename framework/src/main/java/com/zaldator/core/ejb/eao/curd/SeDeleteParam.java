package com.zaldator.core.ejb.eao.curd;

import java.util.ArrayList;
import java.util.List;

/**
 * A delete of an entity by id. sqlAfter and sqlAfterDtos run in the delete's transaction after
 * its rows are gone; with insertMir the record is first copied to the mirror tables.
 */
public class SeDeleteParam extends SeCurdParam {

    private boolean insertMir;
    private final List<String> sqlAfter = new ArrayList<>();
    private final List<SeRunSqlDto> sqlAfterDtos = new ArrayList<>();

    public SeDeleteParam(String module) {
        super(module);
    }

    public boolean isInsertMir() {
        return insertMir;
    }

    public void setInsertMir(boolean insertMir) {
        this.insertMir = insertMir;
    }

    public List<String> getSqlAfter() {
        return sqlAfter;
    }

    public List<SeRunSqlDto> getSqlAfterDtos() {
        return sqlAfterDtos;
    }
}
