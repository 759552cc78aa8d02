/*
 * One shared instance reports whether the enhanced experience is enabled, reading a boolean
 * resource on each call.
 */
package com.brisalio.acoustiguidemobile.controller.enhancedexperience;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.AutourApplication;

public class EnhancedExperienceManager {
    private static final EnhancedExperienceManager instance = new EnhancedExperienceManager();

    public static EnhancedExperienceManager get() {
        return instance;
    }

    public boolean isEnabled() {
        // Needs AutourApplication to have been created, since getInstance returns null until then.
        return AutourApplication.getInstance().getResources().getBoolean(R.bool.enhanced_experience_enabled);
    }
}
