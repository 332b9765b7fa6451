// Stand-in for IronSource's logger manager: only the debug level, remembered for reading back.
package com.ironsource.mediationsdk.logger;

public final class IronSourceLoggerManager {
    private static final IronSourceLoggerManager logger = new IronSourceLoggerManager();
    private int debugLevel;

    public static IronSourceLoggerManager getLogger() {
        return logger;
    }

    /**
     * This stub only stores the level; nothing else changes.
     */
    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    public int getDebugLevel() {
        return debugLevel;
    }
}
