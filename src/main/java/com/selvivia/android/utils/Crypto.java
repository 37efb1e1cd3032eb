/*
 * Encrypts and decrypts strings with AES in CBC mode and makes lowercase hex SHA-1 digests. The
 * key is derived by SHA-256 from EnvManager.getAESKey(), and ciphertext travels as unwrapped
 * Base64. encrypt and decrypt must build the same IV, key and cipher settings, or text from one
 * will not round-trip through the other. Checked crypto and encoding errors are logged to
 * Crashlytics and turned into a null return.
 */
package com.selvivia.android.utils;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    public static String encrypt(String stringToEncrypt) {
        try {
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(EnvManager.getAESKey().getBytes("UTF-8"));

            SecretKeySpec sKeySpec = new SecretKeySpec(hash, "AES128");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            byte[] bytesToEncrypt = stringToEncrypt.getBytes("UTF-8");
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, ivParameterSpec);

            // PKCS7 padding always adds at least one byte: 5 input bytes become 16, and 16 become
            // 32, which Base64 turns into 24 and 44 characters.
            byte[] encrypted = cipher.doFinal(bytesToEncrypt);

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (InvalidKeyException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (UnsupportedEncodingException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (BadPaddingException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (NoSuchPaddingException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (IllegalBlockSizeException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (InvalidAlgorithmParameterException e) {
            Crashlytics.getInstance().core.logException(e);
        }
        return null;
    }

    public static String decrypt(String stringToDecrypt) {
        try {
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(EnvManager.getAESKey().getBytes("UTF-8"));

            SecretKeySpec sKeySpec = new SecretKeySpec(hash, "AES128");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // Input that isn't valid Base64 makes Base64.decode throw IllegalArgumentException,
            // which is not caught here. Ciphertext made under another key usually fails the
            // padding check and returns null.
            byte[] bytesToDecrypt = Base64.decode(stringToDecrypt, Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec, ivParameterSpec);

            byte[] de = cipher.doFinal(bytesToDecrypt);

            return new String(de, "UTF-8");
        } catch (InvalidKeyException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (UnsupportedEncodingException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (BadPaddingException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (NoSuchPaddingException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (IllegalBlockSizeException e) {
            Crashlytics.getInstance().core.logException(e);
        } catch (InvalidAlgorithmParameterException e) {
            Crashlytics.getInstance().core.logException(e);
        }
        return null;
    }

    /**
     * The digest covers the UTF-8 bytes of value and is always 20 bytes, so the result is 40 hex
     * characters.
     */
    public static String computeSHA1Hash(String value) {
        MessageDigest mdSha1 = null;

        try {
            mdSha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e1) {
            Crashlytics.getInstance().core.logException(e1);
        }

        try {
            byte[] bytes = value.getBytes("UTF-8");
            mdSha1.update(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
            Crashlytics.getInstance().core.logException(e);
        }

        byte[] data = mdSha1.digest();
        return convertToHex(data);
    }

    /**
     * Emits two characters per byte, high nibble first, with no separators.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The unsigned shift on the sign-extended int, plus the mask, keeps negative bytes
            // right. Byte 0xAF is -81 and gives nibble 10 here, which prints 'a'; its low nibble
            // 15 then prints 'f'.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs exactly twice, since two_halfs++ < 1 holds only at 0. The second pass
            // uses the low nibble set at the end of the first.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9)
                        ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
