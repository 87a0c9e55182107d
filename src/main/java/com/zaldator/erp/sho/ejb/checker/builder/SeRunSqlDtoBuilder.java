/*
 * Collects SeRunSqlDto objects into one list. createScripts starts the list, each add turns one
 * SQL string into a DTO through CheckerUtil and appends it, and build returns that same list.
 */
package com.zaldator.erp.sho.ejb.checker.builder;

import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.erp.sho.ejb.checker.CheckerUtil;

import java.util.List;

//used to batch generate SeRunSqlDto
public class SeRunSqlDtoBuilder {
    private List<SeRunSqlDto> dtos = null;

    private void setDtos(List<SeRunSqlDto> dtos) {
        this.dtos = dtos;
    }

    /**
     * A null argument is replaced by a new list. A non-null list is kept as given, so later adds
     * go straight into the caller's list.
     */
    public static SeRunSqlDtoBuilder createScripts(List<SeRunSqlDto> dtos) {
        SeRunSqlDtoBuilder builder = new SeRunSqlDtoBuilder();
        if (dtos == null) {
            dtos = ListLib.newList();
        }
        builder.setDtos(dtos);
        return builder;
    }

    public SeRunSqlDtoBuilder add(String mysql) {
        dtos.add(CheckerUtil.getSimpleSeRunSqlDto(mysql));
        return this;
    }

    public List<SeRunSqlDto> build() {
        return dtos;
    }
}
