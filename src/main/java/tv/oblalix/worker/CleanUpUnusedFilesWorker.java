/*
 * A WorkManager task that moves media and template directories to the trash when their numeric IDs
 * are missing from the input arrays "usedMedias" and "usedTemplates". It also deletes loose .tmp
 * files older than a day from those roots, then empties the trash. A missing key skips that root
 * entirely, but an empty array trashes every numbered directory there. An exception escaping to
 * doWork yields failure, not retry.
 */
package tv.oblalix.worker;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.FileCleaner;
import unnamed.Globals;
import unnamed.Log;
import unnamed.TrashManager;

public class CleanUpUnusedFilesWorker extends Worker {
    public static final Logger logger = LoggerFactory.getLogger(CleanUpUnusedFilesWorker.class);

    public CleanUpUnusedFilesWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            Log.info(logger, "Trying to clean unused media via WorkManager.");

            // Medias
            int[] usedMediasArr = getInputData().getIntArray("usedMedias");
            if (usedMediasArr != null) {
                ArrayList<Integer> usedMedias = new ArrayList<>();
                // Boxed into Integers so contains compares values; ArrayList.contains is a linear
                // scan per directory.
                for (int id : usedMediasArr) usedMedias.add(id);
                cleanUnusedFiles(Globals.getMediaPath(), usedMedias, "media");
            }

            // Templates
            int[] usedTemplatesArr = getInputData().getIntArray("usedTemplates");
            if (usedTemplatesArr != null) {
                ArrayList<Integer> usedTemplates = new ArrayList<>();
                for (int id : usedTemplatesArr) usedTemplates.add(id);
                cleanUnusedFiles(Globals.getTemplatePath(), usedTemplates, "template");
            }

            // Runs after the moves, so directories trashed in this run are emptied in the same
            // run, and it runs even when both arrays are missing.
            TrashManager.emptyTrash();

            return Result.success();

        } catch (Exception e) {
            Log.error(logger, "Error trying to cleaning unused medias and templates", e);
            return Result.failure();
        }
    }

    /**
     * Only direct children of rootDir are examined. A missing root, or one that is a plain file,
     * does nothing. Each child's error is logged and the loop goes on to the next.
     */
    public final void cleanUnusedFiles(String rootDir, ArrayList<Integer> usedFiles, final String type) {
        File baseDir = new File(rootDir);
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            return;
        }

        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening.
        long oneDayAgo = new Date().getTime() - (24 * 60 * 60 * 1000);
        
        File[] files = baseDir.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    if (file.isDirectory()) {
                        // "tmp" and "-1" are kept whatever the used list holds.
                        if (!file.getName().equals("tmp") && !file.getName().equals("-1")) {
                            // A non-numeric name throws NumberFormatException, caught below, so
                            // that directory stays and an error is logged.
                            int fileId = Integer.parseInt(file.getName());
                            if (!usedFiles.contains(fileId)) {
                                Log.info(logger, "Moving unused %s dir to trash: %s.", type, file.getPath());
                                FileCleaner.moveToTrash(file, type);
                            }
                        }
                    }
                    else {
                        // Clean old .tmp
                        if (file.getName().endsWith(".tmp") && file.lastModified() < oneDayAgo) {
                            Log.info(logger, "Deleting old temporary zip %s: %s", type, file.getPath());
                            file.delete();
                        }
                    }
                } catch(Exception e) {
                    Log.error(logger, "Error deleting unused file", e);
                }
            }
        }
    }
}
