/*
 * Runs the three clean-up workers synchronously through TestWorkerBuilder against folders under
 * the Globals paths, then checks which entries remain. make creates each file or folder with a
 * chosen age so the age rules can be tested. The unused-files worker receives the ids still in use
 * as int arrays in its input data.
 */
package tv.oblalix.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Globals;

@RunWith(RobolectricTestRunner.class)
public class CleanUpWorkersTest {
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172 800 000 ms, old enough to pass any one-day age rule.
     */
    private static final long TWO_DAYS = 2L * 24 * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parents are created first; the assertTrue fails the test if the entry already exists,
     * because mkdirs and createNewFile both return false in that case.
     */
    private static File make(String parent, String name, boolean dir, long age) throws IOException {
        File file = new File(parent, name);
        file.getParentFile().mkdirs();
        assertTrue(dir ? file.mkdirs() : file.createNewFile());
        // Setting the time after creation makes the age exact; an age of 0 makes the entry look
        // just made.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * doWork runs on the calling thread; the executor is only handed to the builder.
     */
    private <W extends Worker> ListenableWorker.Result run(Class<W> type, Data input) {
        return TestWorkerBuilder.from(context, type, Executors.newSingleThreadExecutor())
                .setInputData(input).build().doWork();
    }

    @Test
    public void unusedMediaAndTemplateFoldersGoToTheEmptiedTrash() throws IOException {
        String media = Globals.getMediaPath();
        File used = make(media, "1", true, 0);
        // The parent folder "2" is what should be removed, so the helper's returned file is used
        // to reach it.
        File unused = make(media + "/2", "video.mp4", false, 0).getParentFile();
        File tmp = make(media, "tmp", true, 0);
        File none = make(media, "-1", true, 0);
        File oldDownload = make(media, "3.tmp", false, TWO_DAYS);
        File newDownload = make(media, "4.tmp", false, 0);
        File usedTemplate = make(Globals.getTemplatePath(), "5", true, 0);
        File unusedTemplate = make(Globals.getTemplatePath(), "6", true, 0);
        File trashed = make(Globals.getTrashPath(), "old", true, 0);

        // Only media 1 and template 5 count as used. tmp, -1 and the fresh .tmp download must
        // still survive, while the trash must end up empty, including its earlier entry.
        Data input = new Data.Builder().putIntArray("usedMedias", new int[]{1})
                .putIntArray("usedTemplates", new int[]{5}).build();
        assertEquals(ListenableWorker.Result.success(), run(CleanUpUnusedFilesWorker.class, input));

        assertTrue(used.exists() && tmp.exists() && none.exists() && newDownload.exists() && usedTemplate.exists());
        assertFalse(unused.exists() || oldDownload.exists() || unusedTemplate.exists() || trashed.exists());
        assertEquals(0, new File(Globals.getTrashPath()).list().length);
    }

    @Test
    public void tmpCleanUpDeletesDayOldEntriesOnly() throws IOException {
        File old = make(Globals.getTmpPath() + "/old", "part", false, TWO_DAYS).getParentFile();
        // The folder's own time is set again because creating "part" inside it refreshed its
        // modification time.
        old.setLastModified(System.currentTimeMillis() - TWO_DAYS);
        File fresh = make(Globals.getTmpPath(), "fresh.zip", false, 0);

        assertEquals(ListenableWorker.Result.success(), run(TmpCleanUpWorker.class, Data.EMPTY));

        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void trashCleanUpEmptiesTheTrash() throws IOException {
        make(Globals.getTrashPath() + "/media-7-1", "a.jpg", false, 0);

        assertEquals(ListenableWorker.Result.success(), run(TrashCleanUpWorker.class, Data.EMPTY));

        assertEquals(0, new File(Globals.getTrashPath()).list().length);
    }
}
