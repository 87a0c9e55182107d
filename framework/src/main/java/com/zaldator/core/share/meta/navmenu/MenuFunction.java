package com.zaldator.core.share.meta.navmenu;

public class MenuFunction {
}
