/*
 * Keeps the ordered start list from the init file, runs it once at construction, and serves it as
 * the "order" command group. Each line of the file names a class followed by whitespace-separated
 * arguments. The constructor passes every entry in turn to the manager's start method and records
 * failures in the init log. INSERT and DELETE edit the list in memory by index, COMMIT rewrites
 * the file and DISCARD re-reads it; uncommitted edits are dropped at the next successful login.
 */
package com.selletor.hexabine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class OrderManager implements JVMMgrCommandInterface {

  /**
   * Field initialisers run before this body, so order exists when revertOrder fills it;
   * registration needs the table created in JVMMgr.main.
   */
  OrderManager(PincletManager manager) {
    revertOrder();
    JVMMgr.registerHandler("order", this);

    DataOutputStream out = null;
    try {
      // The log is opened before the loop, so if it cannot be created no entry is started.
      out = new DataOutputStream(new FileOutputStream(JVMFiles.init_log));
      out.writeBytes("[Initalization started]\r\n");
      for (int i = 0; i < order.size(); i++) {
        // Each entry has its own catch, so one that throws, even an Error, is logged with its
        // stack trace and the next one still starts.
        try {
          OrderHolder ho = (OrderHolder)order.elementAt(i);
          manager.start(ho.clazz, ho.arguments);
        } catch (Throwable e) {
          out.writeBytes("581 Exception thrown at starting:" + e + "\r\n");
          // The trace writer is only flushed, not closed, so out stays open for the following
          // lines.
          PrintWriter trace = new PrintWriter(new OutputStreamWriter(out));
          e.printStackTrace(trace);
          trace.flush();
        }
      }
      out.writeBytes("[Initalization finished]\n");
      out.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      System.err.println("I/O Error at logging startup\n");
      e.printStackTrace();
      try {
        if (out != null)
          out.close();
      } catch (IOException f) {
      }
    }
  }

  Vector order = new Vector();
  boolean dirty;

  public void init() {
  }

  /**
   * Runs on every login, including session start when unsecured, so edits a previous session left
   * uncommitted are replaced by the file contents.
   */
  public void loginOk() {
    if (dirty)
      revertOrder();
  }

  public void disconnected() {
  }

  public void exit() {
  }

  public String help() {
    return "INSERT DELETE COMMIT DISCARD LIST";
  }

  /**
   * Each holder's toString becomes one line, class then arguments, which revertOrder parses back;
   * on failure dirty stays set.
   */
  String commitOrder() {
    DataOutputStream out = null;
    try {
      out = new DataOutputStream(new FileOutputStream(JVMFiles.init_rc));
      for (int i = 0; i < order.size(); i++) {
        out.writeBytes(order.elementAt(i).toString());
        out.write('\n');
      }
    } catch (IOException e) {
      return "506 I/O error" + e;
    } finally {
      try {
        if (out != null)
          out.close();
      } catch (IOException e) {
        return "506 I/O error" + e;
      }
    }


    dirty = false;
    return "201 ok.";
  }

  /**
   * The list is cleared first, so a missing file leaves it empty and still replies 201.
   */
  String revertOrder() {
    DataInputStream in = null;
    order.removeAllElements();
    try {
      in = new DataInputStream(new FileInputStream(JVMFiles.init_rc));
      String cmd;
      while ((cmd = in.readLine()) != null) {
        OrderHolder ho = null;
        StringTokenizer ct = new StringTokenizer(cmd);
        // E.g. the line "Foo a b" gives class Foo with arguments [a, b]; a blank line makes no
        // entry.
        while (ct.hasMoreTokens())
          if (ho == null)
            ho = new OrderHolder(ct.nextToken());
          else
            ho.arguments.addElement(new String(ct.nextToken()));
        if (ho != null)
          order.addElement(ho);
      }
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      return "506 I/O error" + e;
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (IOException e) {
        return "506 I/O error" + e;
      }
    }


    dirty = false;
    return "201 ok.";
  }

  /**
   * Valid positions run from 0 to the current size: with 3 entries, 3 appends and 4 gives 503.
   * dirty is set even when the insert fails.
   */
  String addOrder(String order_s, String clazz, StringTokenizer arguments) {
    Vector v = new Vector();
    while (arguments.hasMoreTokens())
      v.addElement(arguments.nextToken());

    dirty = true;
    try {
      int order_i = Integer.parseInt(order_s);
      order.insertElementAt(new OrderHolder(clazz, v), order_i);
      return "201 ok.";
    } catch (NumberFormatException e) {
      return "502 " + order_s + " is not a number";
    } catch (ArrayIndexOutOfBoundsException e) {
      return "503 " + order_s + " exceeds region";
    }
  }

  /**
   * Valid positions are 0 to size-1; later entries move up by one.
   */
  String deleteOrder(String order_s) {
    dirty = true;
    try {
      int order_i = Integer.parseInt(order_s);
      order.removeElementAt(order_i);
      return "201 ok.";
    } catch (NumberFormatException e) {
      return "502 " + order_s + " is not a number";
    } catch (ArrayIndexOutOfBoundsException e) {
      return "503 " + order_s + " exceeds region";
    }
  }

  String discardOrder() {
    return revertOrder();
  }

  String listOrder() {
    StringBuffer response = new StringBuffer("211 List follows.\r\n");
    for (Enumeration e = order.elements(); e.hasMoreElements();) {
      response.append(e.nextElement().toString());
      response.append("\r\n");
    }
    response.append(".");
    return response.toString();
  }

  public String handleCommand(StringTokenizer cmd) {
    if (!cmd.hasMoreTokens())
      return null;
    String act = cmd.nextToken();

    // E.g. "order insert 0 Foo a b" gives position "0", class Foo and arguments [a, b].
    if ("insert".equalsIgnoreCase(act)) {
      if (!cmd.hasMoreTokens())
        return "501 order insert takes two arguments [#, VALUE]";
      String order = cmd.nextToken();
      if (!cmd.hasMoreTokens())
        return "501 order insert takes two arguments [#, VALUE]";
      return addOrder(order, cmd.nextToken(), cmd);
    } else if ("delete".equalsIgnoreCase(act)) {
      if (!cmd.hasMoreTokens())
        return "501 order delete takes one arguments [KEY]";
      return deleteOrder(cmd.nextToken());
    } else if ("commit".equalsIgnoreCase(act))
      return commitOrder();
    else if ("discard".equalsIgnoreCase(act))
      return discardOrder();
    else if ("list".equalsIgnoreCase(act))
      return listOrder();
    else
      return null;
  }
}
