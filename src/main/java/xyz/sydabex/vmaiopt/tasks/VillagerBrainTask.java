package xyz.sydabex.vmaiopt.tasks;

import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.entity.Villager;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;
import xyz.sydabex.vmaiopt.village.VillagerCoordinator;

/**
 * Periodic task that passes every villager to the VillagerCoordinator
 * and advances the gossip optimizer cycle.
 */
public class VillagerBrainTask extends BukkitRunnable {
    private static final Logger LOGGER = Logger.getLogger(VillagerBrainTask.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final VillagerCoordinator villagerCoordinator;
    /**
     * The counter counts only runs where village optimization is enabled, because it is
     * incremented after that check.
     */
    private int cycleCounter;

    public VillagerBrainTask(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.villagerCoordinator = plugin.getVillagerCoordinator();
        this.cycleCounter = 0;
    }

    @Override
    public void run() {
        try {
            if (!settings.isVillageOptimizationEnabled()) {
                return;
            }

            cycleCounter++;

            // Process all villagers in all worlds
            for (final World world : plugin.getServer().getWorlds()) {
                for (final Villager villager : world.getEntitiesByClass(Villager.class)) {
                    processVillager(villager);
                }
            }

            // Advance the gossip cycle every 20th run (the task runs every tick)
            if (cycleCounter % 20 == 0 && villagerCoordinator != null) {
                // The gossip cycle advances on every 20th enabled run, such as runs 20, 40 and 60,
                // and only after all villagers were processed.
                villagerCoordinator.getGossipOptimizer().nextCycle();
            }
        } catch (final Exception e) {
            // An exception from any villager ends the whole run, so the remaining villagers and
            // the gossip advance are skipped until the next run.
            errorLogger.logError("Error in villager brain task", e, "VillagerBrainTask.run");
        }
    }

    private void processVillager(@NotNull final Villager villager) {
        if (villagerCoordinator != null) {
            villagerCoordinator.processVillager(villager);
        }
    }
}
