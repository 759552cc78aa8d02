// Stand-in for the host's device policy service under Robolectric: Robolectric's own shadow has
// no clearDeviceOwnerApp, so this one adds it and drops the device owner there. Named in
// robolectric.properties.
package com.brisalio.acoustiguidemobile;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ClearableDevicePolicyManager extends ShadowDevicePolicyManager {
    @Implementation
    protected void clearDeviceOwnerApp(String packageName) {
        if (isDeviceOwnerApp(packageName)) {
            setDeviceOwner(null);
        }
    }
}
