package com.selletor.hexabine;

import java.util.StringTokenizer;

/**
 * Contract for a command group: JVMMgr passes its tokens to handleCommand and reports session and
 * exit events.
 */
public interface JVMMgrCommandInterface {
  public final static String eol = "" + '\r' + '\n';
  public String handleCommand(StringTokenizer cmd);
  public void init();
  public void loginOk();
  public void disconnected();
  public void exit();
  public String help();
}
