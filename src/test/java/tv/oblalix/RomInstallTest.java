package tv.oblalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Globals;

/** J17: a *.rom.zip in the storage folder replaces the data folder and is removed. */
@RunWith(RobolectricTestRunner.class)
public class RomInstallTest {

    @Test
    public void romZipReplacesTheDataFolder() throws Exception {
        OblaLixActivity activity = Robolectric.buildActivity(OblaLixActivity.class).get();
        File root = new File(Globals.getStorageRoot() + "/oblalix");
        File old = new File(root, "data/contents/media/3/old.png");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        File rom = new File(root, "site.rom.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(rom))) {
            out.putNextEntry(new ZipEntry("data/terminal.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }

        activity.installRomIfPresent();

        assertFalse(old.exists());
        assertEquals("{}", new String(Files.readAllBytes(new File(root, "data/terminal.json").toPath()),
                StandardCharsets.UTF_8));
        assertFalse(rom.exists());
    }
}
