package com.elnono.spatial.utilities;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.InvalidHMACException;

public class AesCrypto {

    /**
     * Decrypt data that has been encrypted using the AES/CBC/PKC7Padding
     * encryption algorithm. HMAC is applied for authentication.
     * @param encryptedData
     * @param password
     * @return
     */
    public static byte[] decryptBytes(byte[] encryptedData, String password) {
        // A wrong password (HMAC mismatch), corrupt data or a null password is printed and returns
        // null instead of throwing.
        try {
            // Decrypt data using the password
            byte[] decryptedData = new AES256JNCryptor().decryptData(encryptedData, password.toCharArray());
            return decryptedData;
        } catch (InvalidHMACException ex) {
            ex.printStackTrace();
        } catch (CryptorException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypt encoded String
     * @param data
     * @param password
     * @return
     */
    public static String decryptString(String data, String password) {
        byte[] encryptedBytes = null;
        try {
            // Flag 0 is Base64.DEFAULT. Undecodable or null input is swallowed silently, and the
            // method returns null.
            encryptedBytes = Base64.decode(data.getBytes(), 0);
        } catch (Exception e) {

        }

        String outputText = null;
        if (encryptedBytes != null) {
            try {
                byte[] decryptedBytes = decryptBytes(encryptedBytes, password);
                if (decryptedBytes != null) {
                    // Decodes with the platform default charset, matching getBytes() in
                    // encryptString.
                    outputText = new String(decryptedBytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return outputText;
    }

    /**
     * Encrypt and then Base64 encode data using a key and the AES/CBC/PKC7Padding
     * encryption algorithm. HMAC is applied for authentication.
     */
    public static byte[] encryptBytes(byte[] data, String password) {
        try {
            // Encrypt with the password and Base64 encode the result
            byte[] encryptedData = new AES256JNCryptor().encryptData(data, password.toCharArray());
            // DEFAULT flags wrap the Base64 output with line breaks, which decryptString's DEFAULT
            // decode accepts.
            byte[] encryptedDataBase64 = Base64.encode(encryptedData, 0);
            return encryptedDataBase64;
        } catch (InvalidHMACException ex) {
            ex.printStackTrace();
        } catch (CryptorException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Encrypt String to byte[] and Base64 encode to string
     * @param data
     * @param password
     * @return
     */
    public static String encryptString(String data, String password) {
        // A null data throws here. This call has no catch.
        byte[] encryptedBytes = encryptBytes(data.getBytes(), password);
        String outputText = null;
        if (encryptedBytes != null) {
            outputText = new String(encryptedBytes);
        }
        return  outputText;
    }
}
