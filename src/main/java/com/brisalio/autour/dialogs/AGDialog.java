package com.brisalio.autour.dialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog's content, shown by AGDialogController. Listeners hear of changes and of the dismissal.
 */
public class AGDialog {
    public interface Listener {
        void onDialogChanged(AGDialog dialog);

        void onDialogDismissed(AGDialog dialog);
    }

    final String title;
    final String message;
    final List<Listener> listeners = new ArrayList<>();

    public AGDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}
