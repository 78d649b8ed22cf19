package xyz.sydabex.vmaiopt.adaptation;

/**
 * Listener interface for lag level changes.
 */
public interface LagLevelChangeListener {
    /**
     * Called when the lag level changes.
     * @param oldLevel Previous lag level
     * @param newLevel New lag level
     */
    void onLevelChange(LagLevel oldLevel, LagLevel newLevel);
}
