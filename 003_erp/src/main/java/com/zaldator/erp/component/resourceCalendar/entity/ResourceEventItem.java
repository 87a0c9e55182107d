package com.zaldator.erp.component.resourceCalendar.entity;

public class ResourceEventItem {
}
