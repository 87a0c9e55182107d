/*
 * A stateless bean exposed through the local DebugRestful interface; test always returns the fixed
 * text "hello world".
 */
package com.zaldator.erp.sho.ejb.eao.bean;

import com.zaldator.erp.sho.share.interfaces.restful.DebugRestful;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(DebugRestful.class)
public class DebugEJB implements DebugRestful {
    @Override
    public String test() {
        return "hello world";
    }
}
