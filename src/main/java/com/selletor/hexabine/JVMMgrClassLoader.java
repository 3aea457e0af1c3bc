/*
 * Class loader whose search list is a set of URLs, also managed as the "url" command group. Each
 * URL is fetched lazily on the first lookup. If the fetch succeeds, its bytes are kept and
 * searched as a ZIP archive; otherwise classes are requested at paths relative to that URL. The
 * list is read from the URL file in the constructor, edited by ADD and DELETE, written by COMMIT,
 * and re-read by DISCARD or on disconnect while edits are uncommitted. Lookups that no URL
 * satisfies fall back to the system class path.
 */
package com.selletor.hexabine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JVMMgrClassLoader extends ClassLoader
implements JVMMgrCommandInterface {

  /**
   * Values: unknownBuffered means not yet fetched, a byte array holds the whole fetched content,
   * nonBuffered means the fetch failed.
   */
  Hashtable buffer;
  static Object unknownBuffered = new Object();
  static Object nonBuffered = new Object();

  JVMMgrClassLoader() {
    // Relies on the static table that JVMMgr.main creates; init runs before buffer is assigned,
    // and init here does nothing.
    JVMMgr.registerHandler("url", this);
    buffer = new Hashtable();
    revertURL();
  }

  /**
   * Static, so shared by every instance; set by any ADD or DELETE, even one that fails, and
   * cleared by a successful load or save.
   */
  static boolean dirty;

  /**
   * A missing file counts as an empty list and succeeds; lines that are not valid URLs are
   * dropped, since the reply from addURL is ignored.
   */
  private String revertURL() {
    buffer.clear();
    DataInputStream in = null;
    try {
      in = new DataInputStream(new FileInputStream(JVMFiles.url_file));
      String ln;
      while ((ln = in.readLine()) != null)
        addURL(ln);
      in.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      try {
        in.close();
      } catch (IOException f) {
      }
      return "477 I/O error reading " + JVMFiles.url_file;
    }

    dirty = false;
    return "201 ok.";
  }

  private String addURL(String u) {
    dirty = true;
    URL n;
    try {
      n = new URL(u);
    } catch (MalformedURLException e) {
      return "502 Malformed URL:" + u;
    }

    // An existing entry is kept, so adding a URL again does not discard its fetched content.
    if (buffer.get(n) == null)
      buffer.put(n, unknownBuffered);
    return "201 ok.";
  }

  private String removeURL(String u) {
    dirty = true;
    URL n;
    try {
      n = new URL(u);
    } catch (MalformedURLException e) {
      return "502 Malformed URL:" + u;
    }

    // Removing a URL that is not listed still replies 201.
    buffer.remove(n);
    return "201 ok.";
  }

  private String listURL() {
    // URLs come in Hashtable order, one per line, ended by a lone "." line.
    StringBuffer response = new StringBuffer("211 List follows.\r\n");
    for (Enumeration e = buffer.keys(); e.hasMoreElements();) {
      response.append(e.nextElement().toString());
      response.append("\r\n");
    }
    response.append(".");
    return response.toString();
  }

  private String saveURL() {
    DataOutputStream out = null;
    try {
      out = new DataOutputStream(new FileOutputStream(JVMFiles.url_file));
      for (Enumeration e = buffer.keys(); e.hasMoreElements();) {
        out.writeBytes(e.nextElement().toString());
        out.writeBytes(JVMMgrCommandInterface.eol);
      }
    } catch (IOException e) {
      return "507 I/O error:" + e;
    } finally {
      try {
        if (out != null)
          out.close();
      } catch (IOException e) {
        return "597 I/O error on close:" + e;
      }
    }

    dirty = false;
    return "201 ok.";
  }

  /**
   * Only an unfetched entry is read; afterwards it holds the content or nonBuffered, so a URL is
   * fetched at most once while it stays in the list.
   */
  private void tryLoad(URL u) {
    if (buffer.get(u) != null &&
      buffer.get(u) == JVMMgrClassLoader.unknownBuffered)
      try {
        InputStream in = u.openConnection().getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        try {
          while ((b = in.read()) != -1)
            out.write(b);
        } finally {
          in.close();
        }
        buffer.put(u, out.toByteArray());
        out.close();
      } catch (IOException e) {
        buffer.put(u, JVMMgrClassLoader.nonBuffered);
      }
  }

  public Class loadClass(String name, boolean resolve)
  throws ClassNotFoundException {
    InputStream in;

    // buffer is null until the constructor assigns it, so lookups made before then go straight to
    // the system class path.
    if (name == null || buffer == null)
      return findSystemClass(name);
    Class loaded = findLoadedClass(name);
    if (loaded != null)
      return loaded;
    // E.g. "a.b.C" becomes "a/b/C.class", used both as the ZIP entry name and as the relative
    // path.
    String path = name.replace('.', '/') + ".class";

    // Every URL is tried, in Hashtable order, before the system class path.
    for (Enumeration e = buffer.keys(); e.hasMoreElements();) {
      URL u = (URL)e.nextElement();
      tryLoad(u);
      in = null;
      try {
        if (buffer.get(u) != null)
          if (buffer.get(u) != JVMMgrClassLoader.nonBuffered) {
            // Entries match only by exact name; after the break, reading z returns just that
            // entry's bytes.
            ZipInputStream z =
              new ZipInputStream(
              new ByteArrayInputStream((byte[])buffer.get(u)));
            ZipEntry ze;
            for (ze = null; (ze = z.getNextEntry()) != null;)
              if (path.equals(ze.getName())) {
                in = z;
                break;
              } else
                z.closeEntry();
          } else
            in = new URL(u, path).openConnection().getInputStream();
        if (in == null)
          continue;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
          out.write(b);
        in.close();
        byte b1[] = out.toByteArray();
        out.close();
        Class c = defineClass(name, b1, 0, b1.length);
        if (resolve)
          resolveClass(c);
        return c;
      } catch (IOException ignore) {
        try {
          if (in != null)
            in.close();
        } catch (IOException f) {
        }
      }
    }

    return findSystemClass(name);
  }

  public void init() {
  }

  public void loginOk() {
  }

  public void disconnected() {
    // Uncommitted edits are dropped when the client leaves.
    if (dirty)
      revertURL();
  }

  public String help() {
    return "ADD DELETE LIST COMMIT DISCARD";
  }

  public void exit() {
  }

  /**
   * Gets the tokens after "url"; a missing or unknown subcommand returns null, which JVMMgr
   * answers with 501.
   */
  public String handleCommand(StringTokenizer cmd) {
    if (!cmd.hasMoreTokens())
      return null;
    String act = cmd.nextToken();

    if ("add".equalsIgnoreCase(act)) {
      if (!cmd.hasMoreTokens())
        return "501 url add takes one argument [URL].";
      return addURL(cmd.nextToken());
    } else if ("delete".equalsIgnoreCase(act)) {
      if (!cmd.hasMoreTokens())
        return "501 url delete takes one argument [URL].";
      return removeURL(cmd.nextToken());
    } else if ("list".equalsIgnoreCase(act))
      return listURL();
    else if ("commit".equalsIgnoreCase(act))
      return saveURL();
    else if ("discard".equalsIgnoreCase(act))
      return revertURL();
    else
      return null;
  }
}
