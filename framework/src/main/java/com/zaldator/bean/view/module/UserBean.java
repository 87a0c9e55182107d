package com.zaldator.bean.view.module;

import com.zaldator.web.ViewListener;

import java.util.List;
import java.util.Map;

public class UserBean implements ViewListener {

    public List<Long> getUserBeList() {
        throw new UnsupportedOperationException();
    }

    public void loadUserrole() {
        throw new UnsupportedOperationException();
    }

    public List<Long> getBeList() {
        throw new UnsupportedOperationException();
    }

    public Map<Long,List<Long>> getbeRoleMap() {
        throw new UnsupportedOperationException();
    }
}
