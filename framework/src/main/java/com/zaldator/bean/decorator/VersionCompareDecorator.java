package com.zaldator.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.web.FieldLocator;

import java.util.List;

/**
 * A decorator that marks the fields in which two versions of a record differ.
 */
public interface VersionCompareDecorator extends ViewDecorator {

    default List<FieldLocator> versionCompare(SqlEntity entity, SqlEntity comparedEntity) {
        return null;
    }
}
