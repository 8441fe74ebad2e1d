package app.ads;

import android.util.Base64;

import java.io.IOException;

/** Base64 decoding, the step before RC4 in AppUtils.decryptRc4 and decodeToUtf8. */
public enum TextDecoder {
    INSTANCE;

    public byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
