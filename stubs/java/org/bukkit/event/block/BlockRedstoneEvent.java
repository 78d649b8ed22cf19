// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BlockRedstoneEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block;
    private final int newCurrent;

    public BlockRedstoneEvent(Block block, int newCurrent) {
        this.block = block;
        this.newCurrent = newCurrent;
    }

    public final Block getBlock() {
        return block;
    }

    public int getNewCurrent() {
        return newCurrent;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
