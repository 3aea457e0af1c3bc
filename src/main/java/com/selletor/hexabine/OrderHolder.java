package com.selletor.hexabine;

import java.util.Vector;

/**
 * One start-list entry: a class name and its arguments, printed as the name followed by each
 * argument after one space, e.g. "Foo a b".
 */
class OrderHolder {
  String clazz;
  Vector arguments;

  OrderHolder(String c) {
    clazz = new String(c);
    arguments = new Vector();
  }

  OrderHolder(String c, Vector a) {
    this(c);
    arguments = a;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(clazz);
    for (int i = 0; i < arguments.size(); i++) {
      Object o = arguments.elementAt(i);
      buf.append(" ");
      buf.append(o);
    }
    return buf.toString();
  }
}
