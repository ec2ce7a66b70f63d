package com.amazon.ags.client.whispersync;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a saved game, a zip archive of its files, into the folder that holds the game's saves.
 */
public class GameSavePackager {
    private final File saveFolder;

    public GameSavePackager(File saveFolder) {
        this.saveFolder = saveFolder;
    }

    /**
     * Writes each file of the archive into the save folder, replacing a file of the same name.
     * Bytes that hold no zip entry throw IOException.
     */
    public void unpack(byte[] gameData) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(gameData));
        try {
            String folderPath = saveFolder.getCanonicalPath() + File.separator;
            boolean anyEntry = false;
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                anyEntry = true;
                File file = new File(saveFolder, entry.getName());
                if (!file.getCanonicalPath().startsWith(folderPath)) {
                    throw new IOException("Entry outside the save folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file, false);
                try {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
            if (!anyEntry) {
                throw new IOException("The saved game is not a zip archive");
            }
        } finally {
            zip.close();
        }
    }
}
