// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    BlockData getBlockData();

    Block getRelative(BlockFace face);

    Location getLocation();
}
