/*
 * Unpacks every entry of a ZIP archive below a target folder, keeping each entry's path and
 * overwriting existing files.
 */
package de.norvino.pman;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchivExtractor {

    public void extractArchive(final File archiv, final File ziel) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archiv))) {
            ZipEntry eintrag;
            while ((eintrag = zip.getNextEntry()) != null) {
                final File datei = new File(ziel, eintrag.getName());
                if (eintrag.isDirectory()) {
                    datei.mkdirs();
                } else {
                    // Parent folders are made here as well, because an archive may list a file
                    // without an entry for its folder.
                    datei.getParentFile().mkdirs();
                    // Files.copy reads only the current entry and leaves the ZIP stream open for
                    // the next getNextEntry.
                    Files.copy(zip, datei.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
