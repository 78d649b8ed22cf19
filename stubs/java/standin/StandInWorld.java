// Stand-in for the Minecraft server (see stubs/ in the README): a world held in memory, with its
// entities, its blocks (air until set) and views of its chunks and blocks.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Keeps a world in memory, with entities in a copy-on-write list and block types and waterlogged
 * flags keyed by coordinate lists, and returns chunk and block views as records that read these
 * maps on each call.
 */
public final class StandInWorld implements World {
    private final String name;
    private final Environment environment;
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Set<List<Integer>> waterlogged = new HashSet<>();

    StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    /** Sets a block; only slabs, trapdoors and iron bars keep the waterlogged flag. */
    void setBlock(int x, int y, int z, Material type, boolean flooded) {
        List<Integer> key = List.of(x, y, z);
        blocks.put(key, type);
        waterlogged.remove(key);
        if (flooded && canBeWaterlogged(type)) {
            waterlogged.add(key);
        }
    }

    private static boolean canBeWaterlogged(Material type) {
        return type.name().endsWith("_SLAB") || type.name().endsWith("TRAPDOOR") || type == Material.IRON_BARS;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        for (StandInEntity entity : entities) {
            if (entity.isValid()) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public List<LivingEntity> getLivingEntities() {
        return new ArrayList<>(getEntitiesByClass(LivingEntity.class));
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (cls.isInstance(entity)) {
                result.add(cls.cast(entity));
            }
        }
        return result;
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(getEntitiesByClass(Player.class));
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                result.add(entity);
            }
        }
        return result;
    }

    /** The chunks that hold an entity. */
    @Override
    public Chunk[] getLoadedChunks() {
        Set<Chunk> chunks = new LinkedHashSet<>();
        for (Entity entity : getEntities()) {
            chunks.add(entity.getLocation().getChunk());
        }
        return chunks.toArray(new Chunk[0]);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        // Unlike Bukkit, getting a chunk here neither loads nor generates anything; it only wraps
        // the coordinates.
        return new StandInChunk(this, x, z);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    record StandInChunk(StandInWorld world, int x, int z) implements Chunk {
        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Entity[] getEntities() {
            return world.getEntities().stream()
                    .filter(entity -> entity.getLocation().getChunk().equals(this))
                    .toArray(Entity[]::new);
        }
    }

    record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() {
            return world.blocks.getOrDefault(List.of(x, y, z), Material.AIR);
        }

        @Override
        public BlockData getBlockData() {
            Material type = getType();
            if (!canBeWaterlogged(type)) {
                return () -> type;
            }
            // Unlike Bukkit, where block data is a snapshot that changes the world only through
            // Block.setBlockData, this view reads the flag live and setWaterlogged writes straight
            // into the world.
            return new Waterlogged() {
                @Override
                public Material getMaterial() {
                    return type;
                }

                @Override
                public boolean isWaterlogged() {
                    return world.waterlogged.contains(List.of(x, y, z));
                }

                @Override
                public void setWaterlogged(boolean flooded) {
                    world.setBlock(x, y, z, type, flooded);
                }
            };
        }

        @Override
        public Block getRelative(BlockFace face) {
            return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }
    }
}
