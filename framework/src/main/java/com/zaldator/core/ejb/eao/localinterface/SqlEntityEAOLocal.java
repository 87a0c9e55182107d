package com.zaldator.core.ejb.eao.localinterface;

import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.entity.SqlEntity;

import java.sql.Connection;

import javax.ejb.Local;

/**
 * Reads, makes, saves and deletes the entities of the modules: a main table row and its footer
 * rows, as the module defines them. Save and delete run the module's SAVING and DELETEING
 * checkers in their transaction; the checkers of the other ranges are the caller's.
 */
@Local
public interface SqlEntityEAOLocal {

    /** The entity of param.getEntityId(), or null when there is none. */
    SqlEntity loadEntity(SeReadParam param);

    /** The entity of param.getEntityId() as the caller's transaction on conn sees it, or null when there is none. */
    SqlEntity loadEntity(SeReadParam param, Connection conn);

    /** A new entity: a main row with no id and empty footer tables. */
    SqlEntity newEntity(SeCreateParam param);

    /** Saves in a transaction of its own; the entity's id, or 0 when the save failed. */
    long saveEntity(SeSaveParam param);

    /** Saves in the caller's transaction on conn; the entity's id, or -1 when the save failed. */
    long saveEntity(SeSaveParam param, Connection conn);

    /** Deletes in a transaction of its own; false when the delete failed. */
    boolean deleteEntity(SeDeleteParam param);

    /** Deletes in the caller's transaction on conn; false when the delete failed. */
    boolean deleteEntity(SeDeleteParam param, Connection conn);
}
