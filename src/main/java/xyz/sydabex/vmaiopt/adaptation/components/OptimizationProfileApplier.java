/*
 * Holds the tuning values for one lag level, and applyProfile overwrites all five of them at once
 * with fixed numbers for the given level. The constructor loads the NORMAL values, so the getters
 * return usable numbers before any level has been applied. From NORMAL to SEVERE every number
 * grows; for example, the disable distance runs 48, 64, 96, 128 and the check interval runs 20,
 * 30, 40, 60. Passive freezing turns on from MODERATE onward.
 */
package xyz.sydabex.vmaiopt.adaptation.components;

import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.adaptation.LagLevel;
import xyz.sydabex.vmaiopt.config.Settings;

/**
 * 负责根据延迟等级选择优化档案（Profile）参数。
 */
public class OptimizationProfileApplier {

    private static final Logger LOGGER = Logger.getLogger(OptimizationProfileApplier.class.getName());

    private final Settings settings = Settings.getInstance();

    // 档案参数
    private int disableDistance;
    private int checkInterval;
    private int villagerPoiInterval;
    private int endermanTeleportInterval;
    private boolean freezePassive;

    public OptimizationProfileApplier() {
        applyNormalProfile();
    }

    /**
     * 根据等级应用优化档案
     */
    public void applyProfile(@NotNull LagLevel level) {
        // The arrow switch is a statement, not an expression, so a level with no matching case
        // leaves the previous values in place instead of failing.
        switch (level) {
            case NORMAL -> applyNormalProfile();
            case LIGHT -> applyLightProfile();
            case MODERATE -> applyModerateProfile();
            case SEVERE -> applySevereProfile();
        }
    }

    private void applyNormalProfile() {
        disableDistance = 48;
        checkInterval = 20;
        villagerPoiInterval = 10;
        endermanTeleportInterval = 5;
        freezePassive = false;
    }

    private void applyLightProfile() {
        disableDistance = 64;
        checkInterval = 30;
        villagerPoiInterval = 20;
        endermanTeleportInterval = 10;
        freezePassive = false;
    }

    private void applyModerateProfile() {
        disableDistance = 96;
        checkInterval = 40;
        villagerPoiInterval = 35;
        endermanTeleportInterval = 25;
        freezePassive = true;
    }

    private void applySevereProfile() {
        disableDistance = 128;
        checkInterval = 60;
        villagerPoiInterval = 50;
        endermanTeleportInterval = 40;
        freezePassive = true;
    }

    // Getters

    public int getDisableDistance() {
        return disableDistance;
    }

    public int getCheckInterval() {
        return checkInterval;
    }

    public int getVillagerPoiInterval() {
        return villagerPoiInterval;
    }

    public int getEndermanTeleportInterval() {
        return endermanTeleportInterval;
    }

    public boolean isFreezePassive() {
        return freezePassive;
    }
}
