package com.brisalio.autour.db;

/**
 * The device, as the current application configuration describes it.
 */
public class Device {
    private final Application application;

    public Device(Application application) {
        this.application = application;
    }
}
