// Stand-in for the Pangle ad SDK (an ad service that can't be had here): plain, fills every
// load that has a code id.
// Only whether the SDK was initialised matters to the stand-in, so the settings change nothing.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    public static class Builder {
        public Builder appName(String appName) {
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
