/*
 * Keeps two property sets behind a line-based command interface: the JVM system properties, which
 * are only listed, and a runtime set that commands edit and that is saved to and reloaded from
 * JVMFiles.prop_file. handleCommand matches the first token case-insensitively, takes the
 * arguments it needs and calls a helper that returns a reply starting with a numeric code (201,
 * 211, 501 or 506). The dirty flag is set by ADD and DELETE and cleared by a successful save or
 * reload. Values are unescaped on ADD and escaped again when listed, so each pair fits on one
 * reply line.
 */
package com.selletor.hexabine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class implements ADD, DELETE, COMMIT, DISCARD, LIST and SYSTEMLIST commands.
 *
 *   ADD Key Value      - アプリのプロパティとして key/value を追加する。
 *   DELETE Key         - アプリのプロパティから Key を削除する。
 *   COMMIT             - アプリのプロパティをファイルに保存する。
 *   DISCARD            - アプリのプロパティをファイルから復元する。
 *   LIST               - アプリのプロパティをリストアップする。
 *   SYSTEMLIST         - システムのプロパティをリストアップする。
 *
 */
// 定義した commands
// ADD KEY VALUE                   ... add runtime property
// DELETE KEY                      ... delete runtime property
// COMMIT                          ... commit (runtime propety list -> module/prop.txt)
// DISCARD                         ... discard (module/prop.txt -> runtime propety list)
// LIST                            ... list runtime property
// SYSTEMLIST                      ... system property list
class PropertiesManager implements JVMMgrCommandInterface {
    Properties sysProp;     // system propeties
    Properties extProp;     //  runtime properties
    /**
     * True after ADD or DELETE until the next successful commitProp or revertProp; loginOk reads
     * it to drop uncommitted edits.
     */
    boolean dirty;          // indicates that prop list is changed

    public void init() {
        sysProp = System.getProperties();
        // On the first call extProp is still null, so the new set has no defaults; on a later call
        // the previous set becomes its defaults.
        extProp = new Properties(extProp);
        revertProp();
    }
    public void loginOk() {
	    // after connection accepted, set internal properties with property file
	    if ( dirty ) {
	      // Reloading from the file throws away ADD and DELETE edits that were never committed.
	      revertProp();
	    }
    }
    public void disconnected() {
    }
    public void exit() {
    }
    public String help() {
	    return "ADD DELETE COMMIT DISCARD LIST SYSTEMLIST";
    }
    String commitProp() {
	    // commit  external properties to module prop.txt
	    FilterOutputStream ost = null;
	    try {
	        ost = new DataOutputStream( new FileOutputStream(JVMFiles.prop_file) );
	        // Writes a header comment "JVMMGR" followed by every pair in properties-file format,
	        // replacing the file's earlier contents.
	        extProp.save(ost, "JVMMGR");
	    }
	    catch (IOException ioe) {
	        // On failure dirty stays true and the reply carries the exception text after the 506
	        // code.
	        return "506 I/O error" + ioe;
	    }
	    finally {
	    try {
            if( ost != null ) ost.close();
	    } catch (IOException ioe ) {
	        return "506 I/O error" + ioe;
        }
	    }
	    dirty = false;
	    return "201 ok.";
    }

    String revertProp() {
	    // load properties from module prop.txt into external properties
	    FilterInputStream ist = null;
	    // Clearing first means keys removed from the file do not linger in memory.
	    extProp.clear();
	    // A missing file is not an error: the set stays empty, dirty is cleared and the reply is
	    // still 201.
	    try {
	        ist = new DataInputStream( new FileInputStream(JVMFiles.prop_file) );
	        extProp.load(ist);
        }
	    catch (FileNotFoundException fe) {
	        // ignore me
	    }
	    catch (IOException ioe) {
	        return "506 I/O error" + ioe;
	    }
	    finally {
	        try {
	            if ( ist != null ) ist.close();
	        } catch ( IOException ioe ) {
	            return "506 I/O error" + ioe;
	        }
	    }

	    dirty = false;
	    return "201 ok.";
    }

    String addProp(String key, String value) {
	    dirty = true;
	    // The value is unescaped first, so "a\sb" is stored as "a b"; a space cannot arrive any
	    // other way because the tokenizer splits on it.
	    extProp.put(new String(key), decodePropString(value));
	    return "201 ok.";
    }

    String deleteProp(String key) {
	    dirty = true;
	    // Removing a key that is not present changes nothing but still marks the set dirty and
	    // replies 201.
	    extProp.remove(key);
	    return "201 ok.";
    }

    String discardProp() {
	    return revertProp();
    }
    String listProp() {
	    // The reply is a 211 header, one key=value line per entry ended by CRLF, then a line
	    // holding only "."; entries follow hashtable order, not sorted order.
	    StringBuffer buf = new StringBuffer("211 List follows.\r\n");

	    Enumeration ep = extProp.keys();
	    while ( ep.hasMoreElements() ) {
	        String key = (String)ep.nextElement();
	        buf.append(key).append("=");
	        buf.append(encodePropString(extProp.getProperty(key))).append("\r\n");
        }
	    buf.append(".");
	    return buf.toString();
    }
    String systemlistProp() {
	    StringBuffer buf = new StringBuffer("211 List follows.\r\n");

	    Enumeration ep = sysProp.keys();
	    while ( ep.hasMoreElements() ) {
	        String key = (String)ep.nextElement();
	        buf.append(key).append("=");
	        buf.append(encodePropString(sysProp.getProperty(key))).append("\r\n");
        }
	    buf.append(".");
	    return buf.toString();
    }

    /**
     * Returns null for an empty command or an unknown verb; tokens beyond the ones a verb needs
     * are ignored.
     */
    public String handleCommand(StringTokenizer command) {
	    String method;

	    if (command.hasMoreTokens()) {
	            method = command.nextToken();

	            if ("add".equalsIgnoreCase(method))  {
	            String key, val;

	            if ( ! command.hasMoreTokens() ) {
		        return "501 prop add takes two arguments [KEY, VALUE]";
	            }
	            key = command.nextToken();
	            if ( ! command.hasMoreTokens() ) {
		        return "501 prop add takes two arguments [KEY, VALUE]";
	            }
	            val = command.nextToken();

	            return addProp(key, val);
	        }
	        else if ("delete".equalsIgnoreCase(method)) {
	            String key;

	            if ( ! command.hasMoreTokens() ) {
		        return "501 prop delete takes one arguments [KEY]";
	            }
	            key = command.nextToken();

	            return deleteProp(key);
	        }
	        else if ("commit".equalsIgnoreCase(method)) {
	            return commitProp();
	        }
	        else if ("discard".equalsIgnoreCase(method)) {
	            return discardProp();
	        }
	        else if ("list".equalsIgnoreCase(method)) {
	            return listProp();
	        }
	        else if ("systemlist".equalsIgnoreCase(method)) {
	             return systemlistProp();
	        }
	    }
	    return null;
    }

    private static String decodePropString(String val) {
	    StringBufferInputStream ist = new StringBufferInputStream(val);
	    StringBuffer buf = new StringBuffer();
	    int c;
	    int numval;

	    c = ist.read();
	    while ( c >= 0 && c != '\n' && c != '\r' ) {
	        if ( c == '\\' ) {
		    c = ist.read();
		    switch (c) {
		    case 't':
		        buf.append('\t');
		        c = ist.read();
		        break;
		    case 'n':
		        buf.append('\n');
		        c = ist.read();
		        break;
		    case 'r':
		        buf.append('\r');
		        c = ist.read();
		        break;
		    case 's':
		        buf.append(' ');
		        c = ist.read();
		        break;

		    case '\n':
		        // skip white space
		        while ((c = ist.read()) == ' ' || c == '\t') {}
		        break;

		    // If the CR is not followed by LF, space or tab, c already holds the next character
		    // and the loop handles it as ordinary input.
		    case '\r':
		        c = ist.read();
		        if ( c != '\n' && c != ' ' && c != '\t') {
			    break;
		        }
		        // skip white space
		        while ((c = ist.read()) == ' ' || c == '\t') {}
		        break;

		    // Unicode escape sequence
		    case 'u':
		        // skip 'u'
		        while ( (c = ist.read()) == 'u' ) {}

		        // get a hex number (up to 4 digits)
		        numval = 0;
		        hexLoop:
		        for (int i = 0; i < 4; i++) {
			switch ( c ) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			    // Each digit shifts the value left by one hex place: digits 0, 0, 4, 1 give 0x41,
			    // which is 65.
			    numval = (numval << 4) + c - '0';
			    break;

			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			    numval = (numval << 4) + 10 + c - 'a';
			    break;

			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
			    numval = (numval << 4) + 10 + c - 'A';
			    break;

			default:
			    // no more numbers
			    break hexLoop;

			}
			c = ist.read();
		    }
		    buf.append((char)numval);
		    // c holds the character after the escape: after four digits, or the first non-hex one.
		    break;

		// Any other escaped character is kept as itself, so a doubled backslash becomes one
		// backslash.
		default:
		    buf.append((char)c);
		    c = ist.read();
		}
	    } else {
		buf.append((char)c);
		c = ist.read();
	    }
	}

	return buf.toString();
    }
    private static String encodePropString(String str) {
        StringBuffer buf = new StringBuffer();
        char c;

        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            switch (c) {
            case ' ':
                buf.append('\\').append('s');
                break;
            case '\t':
                buf.append('\\').append('t');
                break;
            case '\r':
                buf.append('\\').append('r');
                break;
            case '\n':
                buf.append('\\').append('n');
                break;
            case '\\':
                buf.append('\\').append('\\');
                break;
            default:
        	    // The range also covers DEL (0x7F), so only printable ASCII passes through
        	    // unchanged.
        	    if ( c < '\u0020' || c >= '\u007F') {
        	        buf.append('\\').append('u');
        	        buf.append(toHex((c >> 12) & 0xF));
        	        buf.append(toHex((c >>  8) & 0xF));
        	        buf.append(toHex((c >>  4) & 0xF));
        	        buf.append(toHex((c >>  0) & 0xF));
        	    }
        	    else
        	      buf.append(c);
        	  break;
        	}
        }
        return buf.toString();
    }
    private static char toHex(int nibble) {
      // The mask keeps the index in 0..15, the bounds of hexDigit.
      return hexDigit[(nibble & 0xF)];
    }
    private static char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
