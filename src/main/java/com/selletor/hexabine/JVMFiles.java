/*
 * Shared constants: file paths for the start list, properties, startup log and class URL list,
 * plus the listening port.
 */
package com.selletor.hexabine;

public interface JVMFiles {
  public final static String init_rc = "/ffs0/module/init.rc";
  public final static String prop_file = "/ffs0/module/prop.txt"; 
  public final static String init_log = "/ffs0/module/initlog.txt";
  public final static String url_file = "/ffs0/module/url.txt";
  public final static int port=1099;
}
