/*
 * Keeps key-to-bytes entries in one file that holds a serialized Hashtable. Every method reads and
 * deserializes the whole file on entry, and the methods that change it serialize the whole table
 * back. Any read failure (missing file, unreadable content or content that is not a Hashtable) is
 * treated as an empty table. A missing key and a broken file therefore both look like "not found".
 */
package com.selletor.hexabine;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Persistent key/byte-array store, kept as a serialized Hashtable in a file.
 */
public class PNCSystemHash {

	/**
	 * Writes fail, returning -1, if the parent directory does not exist.
	 */
	static final String fileName = "/var/tmp/pnchash/hashTable";

	public static int insert(String key, byte[] bytesToAdd) {
		ObjectInputStream ois;
		FileInputStream fis = null;
		Hashtable hashtable;
		try {
			fis = new FileInputStream(fileName);
			ois = new ObjectInputStream(fis);
			hashtable = (Hashtable)ois.readObject();
			ois.close();
		} catch (Exception e) {
			// Starting empty means a later write replaces an unreadable file with a table holding
			// only this entry.
			hashtable = new Hashtable();
			try {
				if (fis != null) fis.close();
			} catch (IOException f) {}
		}

		// an existing value for the same key is overwritten
		hashtable.put(key, bytesToAdd);

		ObjectOutputStream oos;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(hashtable);
			oos.close();
		} catch (Exception e) {
			try {
				if (fos != null) fos.close();
			} catch (IOException f) {}
			return -1;
		}

		return bytesToAdd.length;
	}

	public static int remove(String key) {
		ObjectInputStream ois;
		FileInputStream fis = null;
		Hashtable hashtable;
		try {
			fis = new FileInputStream(fileName);
			ois = new ObjectInputStream(fis);
			hashtable = (Hashtable)ois.readObject();
			ois.close();
		} catch (Exception e) {
			hashtable = new Hashtable();
			try {
				if (fis != null) fis.close();
			} catch (IOException f) {}
		}

		// Removing an absent key still rewrites the file and returns 0.
		hashtable.remove(key);

		ObjectOutputStream oos;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(hashtable);
			oos.close();
		} catch (Exception e) {
			try {
				if (fos != null) fos.close();
			} catch (IOException f) {}
			return -1;
		}

		return 0;
	}


	public static int get(String key, byte[] outbuffer) {
		ObjectInputStream ois;
		FileInputStream fis = null;
		Hashtable hashtable;
		try {
			fis = new FileInputStream(fileName);
			ois = new ObjectInputStream(fis);
			hashtable = (Hashtable)ois.readObject();
			ois.close();
		} catch (Exception e) {
			hashtable = new Hashtable();
			try {
				if (fis != null) fis.close();
			} catch (IOException f) {}
		}
		byte[] bytes = (byte[])hashtable.get(key);
		if (bytes == null) {
			return -1;
		}

		// Copies the smaller of the two lengths. A 10-byte value into a 4-byte buffer copies and
		// returns 4; into a 16-byte buffer it copies 10 and leaves the rest of the buffer
		// untouched.
		int a = outbuffer.length;
		if (outbuffer.length > bytes.length) {
			a = bytes.length;
		}
		System.arraycopy(bytes, 0, outbuffer, 0, a);

		return a;
	}

	public static int getSizeOfValue(String key) {
		ObjectInputStream ois;
		FileInputStream fis = null;
		Hashtable hashtable;
		try {
			fis = new FileInputStream(fileName);
			ois = new ObjectInputStream(fis);
			hashtable = (Hashtable)ois.readObject();
			ois.close();
		} catch (Exception e) {
			hashtable = new Hashtable();
			try {
				if (fis != null) fis.close();
			} catch (IOException f) {}
		}
		byte[] bytes = (byte[])hashtable.get(key);
		if (bytes == null) {
			return -1;
		}
		return bytes.length;
	}

	public static int overwrite(String key, byte[] bytesToAdd) {
		// Same as insert, since insert already replaces any existing value for the key.
		return insert(key, bytesToAdd);
	}

}
