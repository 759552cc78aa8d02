package com.brisalio.autour;

public class Autour {
    public static AutourApplication getAndroidApplication() {
        return AutourApplication.getInstance();
    }

    /**
     * Sleeps only once the application has been created; before that it returns at once.
     */
    public static void sleepIfAppStarted(int ms) {
        if (getAndroidApplication() == null) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
