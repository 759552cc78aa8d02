package com.brisalio.util;

import android.content.pm.PackageManager;

import com.brisalio.autour.AutourApplication;

import java.io.File;

public class Platform {
    /**
     * @return The file at path under the app's files folder.
     */
    public static File getFile(String path) {
        return new File(AutourApplication.getInstance().getFilesDir(), path);
    }

    public static boolean fileExists(String path) {
        return getFile(path).exists();
    }

    public static boolean deleteFile(String path) {
        return getFile(path).delete();
    }

    /**
     * @return The manifest's versionName.
     */
    public static String getApplicationVersion() {
        AutourApplication app = AutourApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares dot-separated numbers part by part: "1.10" is above "1.9", and a missing part
     * counts as 0, so "1" equals "1.0". Each part counts by its leading digits.
     *
     * @return negative, 0 or positive, as a is below, equal to or above b.
     */
    public static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int cmp = Long.compare(versionPart(as, i), versionPart(bs, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].trim().replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
