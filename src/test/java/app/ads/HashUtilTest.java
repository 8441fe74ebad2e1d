/*
 * Writes "abc" to a temp file and checks that HashUtil's file and string digests agree, and that
 * checkMd5 accepts only the file's own digest.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** A downloaded module is accepted only when its MD5 matches the one the server lists. */
public class HashUtilTest {

    @Test
    public void moduleChecksumMatchesOnlyItsOwnDigest() throws Exception {
        File zip = File.createTempFile("module", ".zip");
        zip.deleteOnExit();
        Files.write(zip.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        String digest = HashUtil.md5File(zip);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", digest);
        assertEquals(digest, HashUtil.md5("abc"));
        // The letter case of the expected digest doesn't matter: the upper-case form still
        // matches.
        assertTrue(HashUtil.checkMd5(digest.toUpperCase(), zip));
        // A wrong digest, an empty one and a missing file each fail the check.
        assertFalse(HashUtil.checkMd5("00000000000000000000000000000000", zip));
        assertFalse(HashUtil.checkMd5("", zip));
        assertFalse(HashUtil.checkMd5(digest, new File(zip.getPath() + ".missing")));
    }
}
