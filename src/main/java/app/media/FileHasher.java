/*
 * Computes the lowercase hex MD5 of a file's bytes, optionally followed by the bytes of a salt. If
 * the path is not a regular file, or any read or digest step throws, it returns an empty string.
 */
package app.media;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * Utilitário para hashing de arquivos
 */
public abstract class FileHasher {

    public static String md5OfFile(File file) {
        return md5OfFileWithSalt(file, null);
    }

    public static String md5OfFileWithSalt(File file, String salt) {
        if (!file.isFile()) return "";
        
        MessageDigest digest;
        byte[] buffer = new byte[1024];
        
        try {
            digest = MessageDigest.getInstance("MD5");
            try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(file))) {
                int len;
                
                while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                    digest.update(buffer, 0, len);
                }
                
                // The salt is fed in after the file content, so the result equals the MD5 of the
                // content followed by the salt. A null or empty salt gives the plain file MD5.
                if (!TextUtils.isEmpty(salt)) {
                    // getBytes() uses the platform default charset, so the salt's bytes depend on
                    // that charset.
                    digest.update(salt.getBytes());
                }
            }
        } catch (Exception e) {
            return "";
        }
        
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) return "";
        
        final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // Each byte becomes two characters, so a 16-byte MD5 digest gives 32 characters.
        char[] buf = new char[bytes.length * 2];
        int c = 0;
        
        for (byte b : bytes) {
            // The mask removes sign extension. For byte 0xA5 (-91), >>> 4 then & 0x0f gives 0xA,
            // and the low nibble is 5, which yields "a5".
            buf[c++] = digits[(b >>> 4) & 0x0f];
            buf[c++] = digits[b & 0x0f];
        }
        return new String(buf);
    }
}
