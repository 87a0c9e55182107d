package com.zaldator.core.share.localinterface.query;

public class CombSetLocal {
}
