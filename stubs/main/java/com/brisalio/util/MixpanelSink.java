// Stand-in for the Mixpanel analytics service, which this build does not bring: it keeps, in
// order, every event that TristanLogger sends it.
package com.brisalio.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MixpanelSink {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    static void track(String event) {
        events.add(event);
    }
}
