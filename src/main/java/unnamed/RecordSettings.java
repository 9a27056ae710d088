/*
 * Stores configuration values as records in the "config" RecordStore, each record holding the
 * key's ISO8859_1 bytes, an '=' byte and then the value bytes. The getters and setters all use the
 * static store field directly, so open must succeed before any of them is called, and close
 * releases the store. Setters go through putRecord, which deletes a matching record before adding
 * the new one. Getters go through getRecord, which strips the "key=" prefix; when no record
 * matches, they return the caller's default.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Accessor to storage of config settings in phone's internal memory
 * Settings are simple primitives or strings. Get/set methods take
 * defaults and return these defaults if real value is missing.
 * To get/set a value, the datastore must be explicitly opened and closed.
 */


public final class RecordSettings {


	/**
	 * Shared store handle, null before open and after close; a get or set made while it is null
	 * throws NullPointerException.
	 */
	public static RecordStore store;
	
	
	public static void open(MIDlet m) throws RecordStoreException {
		// The true argument creates the store on first use, so the first open after installation
		// still succeeds.
		store = RecordStore.openRecordStore("config", true);
	}
	
	
	public static void close() throws RecordStoreException {
		if (store != null) store.closeRecordStore();
		store = null;
	}
	
	
    private static byte[] getRecord(final String key)
            throws RecordStoreException, UnsupportedEncodingException {
                    // The filter accepts a record only when its bytes start with the key's bytes
                    // followed directly by '='. So key "a" matches "a=1" but not "ab=1".
                    RecordEnumeration e = store.enumerateRecords(
                    new RecordFilter() {
                        private byte[] prefix = key.getBytes("ISO8859_1");

                        public boolean matches(byte[] bytes) {
                            final int keylen = prefix.length; 
                            // A record needs at least keylen+1 bytes to hold the '='. For key "a",
                            // the record "a=" has length 2, matches, and yields an empty value.
                            if (bytes.length <= keylen || bytes[keylen] != '=') return false;

                            for (int i = 0; i < keylen; i++) {
                                if (bytes[i] != prefix[i])
                                     return false;
                            }
                            return true;
                        }
                    }, null, true
                    );

    	byte[] bytes = null;
    	if (e.hasNextElement()) {
    		// With ISO8859_1 each char of the key is one byte, so key.length()+1 is the prefix
    		// size. For example, key "mode" and record "mode=abc" give 5, leaving the 3 bytes
    		// "abc".
    		int keylen = key.length() + 1;
    		bytes = e.nextRecord();
    		byte[] trimmed = new byte[bytes.length - keylen];
    		System.arraycopy(bytes, keylen, trimmed, 0, trimmed.length);
    		bytes = trimmed;
    	}
    	// The enumeration is destroyed whether or not a match was found.
    	e.destroy();
    	
    	return bytes;
    }
    
    private static void putRecord(final String key, byte[] value)
    throws RecordStoreException, UnsupportedEncodingException {
            RecordEnumeration e = store.enumerateRecords(
            new RecordFilter() {
                private byte[] prefix = key.getBytes("ISO8859_1");

                public boolean matches(byte[] bytes) {
                    final int keylen = prefix.length; 
                    if (bytes.length <= keylen || bytes[keylen] != '=') return false;

                    for (int i = 0; i < keylen; i++) {
                        if (bytes[i] != prefix[i])
                             return false;
                    }
                    return true;
                }
            }, null, true
            );

    	// delete existing record
    	if (e.hasNextElement()) {
    		// Only the first matching record is removed before the new one is added.
    		store.deleteRecord(e.nextRecordId());
    	}
    	e.destroy();
    	
    	// A null value leaves the key deleted, so a later get returns the default.
    	if (value != null) {
    		// prepare key and '=' for storage
			byte[] keybytes = key.getBytes("ISO8859_1");
			// The buffer holds key bytes, one '=' byte and the value. Key "on" with an 8-byte
			// value gives 2+1+8 = 11 bytes.
			byte[] buf = new byte[keybytes.length + 1 + value.length];
			System.arraycopy(keybytes, 0, buf, 0, keybytes.length);
			buf[keybytes.length] = '=';
    		System.arraycopy(value, 0, buf, keybytes.length + 1, value.length);
			store.addRecord(buf, 0, buf.length);
    	}

    }

    
	public static String getString(String key, String defaultValue) throws RecordStoreException, UnsupportedEncodingException {
		byte[] bytes = getRecord(key);
		if (bytes == null) return defaultValue;
		// The bytes are decoded with the platform default charset, which matches setString's
		// value.getBytes().
		return new String(bytes);
	}

    
	public static void setString(String key, String value) throws RecordStoreException, UnsupportedEncodingException {
			putRecord(key, value == null ? null : value.getBytes());
	}
    
    
	public static boolean getBoolean(String key, boolean defaultValue) throws RecordStoreException, UnsupportedEncodingException {
		byte[] bytes = getRecord(key);
		if (bytes == null) return defaultValue;
		// Any nonzero stored value reads as true.
		return fromBytes(bytes) != 0;
	}

    
	public static void setBoolean(String key, boolean value) throws RecordStoreException, UnsupportedEncodingException {
		putRecord(key, toBytes(value ? 1 : 0));
	}


    // helper functions to write/read primitive types from byte arrays
    // these handle the endianness issues (big-endian)

    private static byte[] toBytes(long n) {
		byte[] bytes = new byte[8];
		int i,s;
		// Index 7 gets the lowest byte, and each earlier index the next 8 bits up. So n=1 gives
		// seven zero bytes followed by 1.
		for (i = 7, s = 0; i >= 0; i--, s += 8) {
			bytes[i] = (byte) ((n >> s) & 0xFF);
		}
		return bytes;
    }
    
    
  
    private static long fromBytes(byte[] bytes) { 
		long n = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Each byte is shifted in as the new low 8 bits. Eight bytes 0,...,0,1 give 1, and any
			// bytes beyond the eighth push the earliest ones out of the long.
			n = (n << 8) | (bytes[i] & 0xFF);
		} 
		return n;
    }

}
