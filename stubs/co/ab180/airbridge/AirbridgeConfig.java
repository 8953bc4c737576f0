// Stand-in for the Airbridge SDK's config (an attribution and ad service), built from the app's
// name and token.
package co.ab180.airbridge;

public final class AirbridgeConfig {
    private AirbridgeConfig() {}

    public static final class Builder {
        public Builder(String appName, String appToken) {}

        public Builder setLogLevel(int logLevel) {
            return this;
        }

        public AirbridgeConfig build() {
            return new AirbridgeConfig();
        }
    }
}
