package com.brisalio.autour.db;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class DatastoreSeeder {
    /**
     * When no database of that name exists yet and the app's assets hold a file of that name,
     * copies it into the databases folder. Otherwise it does nothing.
     */
    public static void run(Context context, String name) {
        File target = context.getDatabasePath(name);
        if (target.exists()) {
            return;
        }
        try (InputStream in = context.getAssets().open(name)) {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            // no seed in the assets
        }
    }
}
