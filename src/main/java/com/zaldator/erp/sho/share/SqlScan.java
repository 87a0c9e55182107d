package com.zaldator.erp.sho.share;

@FunctionalInterface
public interface SqlScan {
  void scan(int rec);
}
