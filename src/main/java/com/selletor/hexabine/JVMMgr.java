/*
 * Runs a line-based text command service on a TCP port, one client at a time. main builds the
 * static handler table and aliases, then accepts connections: while the shared field s holds a
 * socket, new clients get a busy reply and are closed, and run clears s when its session ends.
 * Each session reads CR/LF-terminated lines and handles USER, PASS, QUIT, REBOOT, VERSION and HELP
 * itself. Everything else needs login, has its aliases expanded, and goes to the handler
 * registered under its first word. Handlers are told of login, disconnection and exit through
 * JVMMgrCommandInterface.
 */
package com.selletor.hexabine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class JVMMgr implements Runnable {
  static {
    // Both native libraries are loaded once, when the class is initialised and before main runs.
    System.loadLibrary("lcsservice");
    System.loadLibrary("ljif");
  }

  /**
   * Maps an alias word to the text that replaces it; any further tokens are kept, so "start x"
   * becomes "pinclet start x".
   */
  static Hashtable aliases;
  /**
   * Maps a command word to its handler; both tables are static and created in main, so
   * registerHandler must not run before main has assigned them.
   */
  static Hashtable cmdTable;

  /**
   * Socket of the current session; non-null means busy, and it is shared between the accept loop
   * in main and the session thread.
   */
  Socket s;
  /**
   * user is set only when a USER name matched; login is set by a matching PASS, or at once when
   * the service is not secured.
   */
  boolean login, user;

  public static void main(String[] args) {
    aliases = new Hashtable();
    cmdTable = new Hashtable();
    registerHandler("pinclet", new PincletManager());
    registerHandler("prop", new PropertiesManager());
    registerAlias("start", "pinclet start");
    registerAlias("stop", "pinclet stop");
    registerAlias("powerdown", "pinclet powerdown");
    registerAlias("list", "pinclet list");
    PNCService.setPid();

    // A single manager instance serves every session, so at most one session runs at a time.
    JVMMgr mgr = new JVMMgr();
    try {
      PNCService.setPid();
      sk = new ServerSocket(JVMFiles.port);
      PdMgr pd = new PdMgr(mgr);

      PNCService.clearLed(PNCService.STAT_ERR1);
      PNCService.clearLed(PNCService.STAT_ERR2);

      Socket s;
      // accept blocks; an IOException from it ends the loop and main.
      while ((s = sk.accept()) != null) {
        if (mgr.s == null) {
          mgr.s = s;
          // The session runs on its own thread, so this loop keeps accepting and turning away
          // extra clients.
          new Thread(mgr, "tJVMMgrC").start();
        } else
          try {
            s.getOutputStream().write("440 GIGABINE Pinclet Manager is busy. Sorry.\r\n".getBytes());
            s.close();
          } catch (IOException e) {
          }
      }
    } catch (IOException e) {
      System.out.println("I/O error at server socket");
      e.printStackTrace();
    }
  }

  /**
   * Also calls init on the handler at once; registering the same name again replaces the earlier
   * handler in the table.
   */
  public static void registerHandler(String n, JVMMgrCommandInterface h) {
    cmdTable.put(n, h);
    h.init();
  }

  public static void registerAlias(String n, String expand) {
    aliases.put(n, expand);
  }

  static ServerSocket sk;

  /**
   * Handlers get exit before the sockets close, and close errors are ignored, so the process
   * always reaches System.exit with status 92.
   */
  public void shutdown() {
    procExit();
    PNCService.setLed(PNCService.STAT_ERR1);
    try {
      if (s != null)
        s.close();
      sk.close();
	} catch (IOException e) {
	}
    PincletSecurityManager.allowExit();
    System.exit(92);
  }

  private void procExit() {
    for (Enumeration e = cmdTable.elements(); e.hasMoreElements();)
      ((JVMMgrCommandInterface) e.nextElement()).exit();
  }

  /**
   * Writes one line per handler, e.g. key "prop" with help "X Y" gives "201- PROP(X Y)"; lines
   * follow Hashtable order, and the caller's plain "201" line closes the list.
   */
  private void procHelp(OutputStream out) {
    for (Enumeration e = cmdTable.keys(); e.hasMoreElements();) {
      String k = (String) e.nextElement();
      String h = ((JVMMgrCommandInterface) cmdTable.get(k)).help();
      println(out, new StringBuffer("201- ").append(k.toUpperCase()).append("(").append(h).append(")").toString());
    }
  }

  private void procLoginOk() {
    for (Enumeration e = cmdTable.elements(); e.hasMoreElements();)
      ((JVMMgrCommandInterface) e.nextElement()).loginOk();
  }

  private void procDisconnected() {
    for (Enumeration e = cmdTable.elements(); e.hasMoreElements();)
      ((JVMMgrCommandInterface) e.nextElement()).disconnected();
  }

  /**
   * Write errors are swallowed, so a broken connection shows up only as -1 from the next read in
   * run.
   */
  protected static void println(OutputStream o, String v) {
    try {
      o.write(v.getBytes());
      o.write("\r\n".getBytes());
	} catch (IOException e) {
	}
  }

  public void run() {
    String cmd;
    InputStream in;
    OutputStream out;

    PNCService.setPid();

    try {
      in = s.getInputStream();
      out = s.getOutputStream();
    } catch (IOException e) {
      System.out.println(new StringBuffer("I/O error at service task initialize:").append(e).toString());
      e.printStackTrace();
      // The socket is closed and s cleared so the accept loop can hand the next client a session.
      try {
        s.close();
      } catch (IOException f) {
      }
      s = null;
      return;
    }

    user = false;
    println(out, "200 GIGABINE Pinclet Manager.  Welcome.");
    if (PNCService.isSecured())
      login = false;
    else {
      login = true;
      procLoginOk();
    }

    run : for (;;) {
      StringBuffer cmdbuf = new StringBuffer();
      // Reads one byte at a time up to CR or LF, casting each byte to a char; a CRLF pair yields
      // an empty line next, which the empty-token check skips. End of stream or a read error ends
      // the session.
      for (;;) {
        int c;
        try {
          c = in.read();
        } catch (IOException e) {
          c = -1;
        }
        switch (c) {
          case -1 :
            break run;
          case '\r' :
          case '\n' :
            break;
          default :
            cmdbuf.append((char) c);
            continue;
        }
        break;
      }

      StringTokenizer tkcmd = new StringTokenizer(cmdbuf.toString());
      if (!tkcmd.hasMoreElements())
        continue run;
      // Only the command word is lower-cased, so commands are case-insensitive but arguments are
      // not.
      cmd = tkcmd.nextToken().toLowerCase();

      if (cmd.equals("user")) {
        // The reply is the same whether or not the name matched; here user can only be set, never
        // cleared.
        if (tkcmd.hasMoreTokens() && tkcmd.nextToken().equals(PNCService.getUserName()))
          user = true;
        println(out, "334 Password required.");
        continue run;
      } else if (cmd.equals("quit"))
        break run;
      else if (cmd.equals("reboot") && login) {
        println(out, "209 rebooting...");
        procExit();
        PincletSecurityManager.allowExit();
        System.exit(91);
      } else if (cmd.equals("version")) {
        println(out, "261 Pinclet 1.01");
        continue run;
      } else if (cmd.equals("help")) {
        procHelp(out);
        println(out, "201 USER PASS VERSION HELP QUIT REBOOT");
        continue run;
      } else if (cmd.equals("pass")) {
        // A wrong password clears both flags, so it also logs out a session that was already
        // logged in.
        if (user && tkcmd.hasMoreTokens()
          && tkcmd.nextToken().equals(PNCService.getPassword())) {
          login = true;
          procLoginOk();
          println(out, "230 login ok.");
        } else {
          user = login = false;
          println(out, "530 login incorrect.");
        }
        continue run;
      }

      if (!login) {
        println(out, "401 please login.");
        continue run;
      }

      String expand;
      // Repeats while the first word is an alias, e.g. "start foo" becomes "pinclet start foo"
      // with cmd "pinclet", and the handler gets tokens starting at "start"; expanded words are
      // not lower-cased.
      while ((expand = (String) aliases.get(cmd)) != null) {
        StringBuffer cmdbuf2 = new StringBuffer(expand);
        while (tkcmd.hasMoreElements())
          cmdbuf2.append(" ").append(tkcmd.nextToken());
        tkcmd = new StringTokenizer(cmdbuf2.toString());
        cmd = tkcmd.nextToken();
      }

      JVMMgrCommandInterface h;
      if ((h = (JVMMgrCommandInterface) cmdTable.get(cmd)) == null) {
        println(out, "501 Unknown command.");
        continue run;
      }
      String resp = h.handleCommand(tkcmd);
      if (resp != null)
        println(out, resp);
      else
        println(out, "501 Unknown command.");
    }

    // Reached on QUIT, end of stream or a read error; s is cleared last, so main starts a new
    // session only after handlers have seen disconnected.
    println(out, "209 bye.");
    procDisconnected();
    try {
      s.close();
    } catch (IOException f) {
    }
    s = null;
  }
}
