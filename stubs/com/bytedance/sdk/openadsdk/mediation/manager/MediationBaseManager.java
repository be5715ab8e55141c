// Stand-in for the Pangle ad SDK (an ad service that can't be had here): plain, fills every
// load that has a code id.
// The eCPM of an ad is known once it has been shown.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationBaseManager {
    private final MediationAdEcpmInfo ecpmInfo;
    private boolean shown;
    private boolean destroyed;

    public MediationBaseManager(String slotId, String ritType) {
        ecpmInfo = new MediationAdEcpmInfo(slotId, ritType);
    }

    public void shown() {
        shown = true;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return shown && !destroyed ? ecpmInfo : null;
    }

    public void destroy() {
        destroyed = true;
    }
}
