package com.zaldator.web.component.tree.event;

public class TreeBehaviorEvent {
}
