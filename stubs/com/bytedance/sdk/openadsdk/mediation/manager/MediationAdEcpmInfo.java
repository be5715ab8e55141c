// Stand-in for the Pangle ad SDK (an ad service that can't be had here): plain, fills every
// load that has a code id.
// Every ad of the stand-in is sold at one eCPM (100 unless a test sets another), by one network.
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class MediationAdEcpmInfo {
    private static String nextEcpm = "100";
    private final String ecpm = nextEcpm;
    private final String slotId;
    private final String ritType;
    private final String requestId = UUID.randomUUID().toString();

    MediationAdEcpmInfo(String slotId, String ritType) {
        this.slotId = slotId;
        this.ritType = ritType;
    }

    public String getSdkName() {
        return "pangle";
    }

    public String getSlotId() {
        return slotId;
    }

    public String getEcpm() {
        return ecpm;
    }

    /**
     * For tests: the ads loaded from now on report this eCPM; null when none is reported.
     */
    public static void setEcpm(String ecpm) {
        nextEcpm = ecpm;
    }

    public int getReqBiddingType() {
        return 1;
    }

    public String getErrorMsg() {
        return "";
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRitType() {
        return ritType;
    }

    public String getAbTestId() {
        return "";
    }

    public String getScenarioId() {
        return "";
    }

    public String getSegmentId() {
        return "";
    }

    public String getChannel() {
        return "";
    }

    public String getSubChannel() {
        return "";
    }

    public Map<String, String> getCustomData() {
        return Collections.emptyMap();
    }
}
