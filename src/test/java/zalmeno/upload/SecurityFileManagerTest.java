/*
 * Checks the upload manager on a temporary directory. Uploads given as Base64 or as plain bytes,
 * and a Base64 file handed to doUploadFile, all read back as the original bytes. Stored names
 * carry the configured prefix and the caller's suffix, and names that climb out of the
 * subdirectory are refused with IllegalArgumentException.
 */
package zalmeno.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SecurityFileManagerTest {

    @Test
    void base64UploadIsStoredDecodedAndPathsOutsideTheDirAreRefused() throws Exception {
        Path base = Files.createTempDirectory("upload");
        Files.createDirectories(base.resolve("docs"));
        // The anonymous subclass supplies the two hooks the manager needs, so files land in
        // base/docs with names beginning doc-.
        SecurityFileManager manager = new SecurityFileManager(base.toString()) {
            @Override
            protected String getSubDirName() {
                return "docs";
            }

            @Override
            protected String getFileNamePrefix() {
                return "doc-";
            }
        };
        byte[] content = "contenuto: documento n.1!".getBytes(StandardCharsets.UTF_8);

        String name = manager.doUpload(Base64.getEncoder().encode(content), "-contratto.pdf");

        assertTrue(name.startsWith("doc-") && name.endsWith("-contratto.pdf"), name);
        assertArrayEquals(content, Files.readAllBytes(base.resolve("docs").resolve(name)));
        assertArrayEquals(content, manager.doDownload(name));
        assertEquals(base.resolve("docs").resolve(name).toFile(), manager.getFile(name).getAbsoluteFile());
        assertThrows(IllegalArgumentException.class, () -> manager.doDownload("../../etc/passwd"));
        // Here the escape sits in the suffix, so uploads are refused as well as downloads.
        assertThrows(IllegalArgumentException.class, () -> manager.doUpload(content, "/../../fuori.txt"));

        byte[] text = "Ciao mondo\n".getBytes(StandardCharsets.UTF_8);
        // These bytes are not Base64 text, yet the test expects them back unchanged.
        String textName = manager.doUpload(text, "-nota.txt");
        assertArrayEquals(text, manager.doDownload(textName));
        Path moved = Files.write(base.resolve("in-arrivo"), Base64.getEncoder().encode(text));
        String movedName = manager.doUploadFile(moved.toFile(), "-spostato.txt").getName();
        // Both lookups only have to complete without throwing, and the second shows that looking
        // up the same name again still works.
        manager.getFile(movedName);
        manager.getFile(movedName);
        assertArrayEquals(text, Files.readAllBytes(base.resolve("docs").resolve(movedName)));
    }
}
