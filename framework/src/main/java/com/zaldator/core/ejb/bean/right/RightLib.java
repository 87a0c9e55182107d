package com.zaldator.core.ejb.bean.right;

import com.zaldator.core.share.dto.FieldRightDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RightLib {

    /**
     * The user's rights on the columns of the tables that are less than editable, in the business
     * entity (0: any). The program keeps no field right settings (the schema holds none), so every
     * column is editable and the list is empty.
     */
    public static List<FieldRightDto> getFieldRight(int beId, Set<String> tableNames, long uid) {
        return new ArrayList<>();
    }
}
