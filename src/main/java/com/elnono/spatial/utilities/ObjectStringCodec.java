/*
 * Converts a Serializable object to a string of letters and back: Java serialization gives bytes,
 * and each byte becomes two letters from 'a' to 'p', high nibble first.
 */
package com.elnono.spatial.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectStringCodec {

    public static byte[] decodeBytes(String code) {
        byte[] bytes = new byte[code.length() / 2];
        for (int i = 0; i < code.length(); i += 2) {
            char one = code.charAt(i);
            // For "dm": 'd' minus 97 is 3, shifted to 48, plus 'm' minus 97 (12) gives 60, byte
            // 0x3C; an odd-length string throws on the last charAt.
            bytes[i / 2] = (byte) (((int) one - 97) << 4);
            char two = code.charAt(i + 1);
            bytes[i / 2] += ((int) two - 97);
        }
        return bytes;
    }

    /**
     * Null, empty or undecodable input yields null, after any exception is printed.
     */
    public static Object deserialize(String hex) {
        if (hex == null || hex.length() == 0)
            return null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(decodeBytes(hex));
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encodeBytes(byte[] bytes) {
        StringBuffer strbuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            strbuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
            strbuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
        }

        return strbuf.toString();
    }

    /**
     * A null object gives "", which deserialize turns back into null; a failure gives null.
     */
    public static String serialize(Serializable obj) {
        if (obj == null)
            return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.close();
            return encodeBytes(bos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
