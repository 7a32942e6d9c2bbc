/*
 * Read-only holder for a book's name, entid and erpcode, with getters only.
 */
package com.daldador.fastbi.view;

/**
 * 账套
 */
public class DJBook {

  private String name;

  private String entid;

  private String erpcode;

  public String getName() {
    return name;
  }

  public String getEntid() {
    return entid;
  }

  public String getErpcode() {
    return erpcode;
  }
}
