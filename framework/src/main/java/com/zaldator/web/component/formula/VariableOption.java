package com.zaldator.web.component.formula;

public class VariableOption {
}
