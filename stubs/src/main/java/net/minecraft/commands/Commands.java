// Stand-in for Minecraft 26.2's net.minecraft.commands.Commands: runs a typed command line. The server's own
// commands below do their work on the stand-in world; every other line goes to the Brigadier dispatcher
// that mods register with. A refused line answers its source with an error line and returns 0.
package net.minecraft.commands;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        String[] words = command.trim().split(" +");
        try {
            ServerLevel level = source.getServer().overworld();
            return switch (words[0]) {
                case "give" -> give(self(source, words[1]), item(words[2]),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1);
                case "tellraw" -> {
                    self(source, words[1]).sendSystemMessage(Component.literal(
                            text(JsonParser.parseString(command.trim().split(" +", 3)[2]))));
                    yield 1;
                }
                // These are only printed as typed, whereas Minecraft spawns the particles or plays
                // the sound for players.
                case "particle", "playsound" -> {
                    System.out.println(command);
                    yield 1;
                }
                case "kill" -> kill(level, words[1]);
                case "setblock" -> {
                    level.setBlock(position(words, 1), state(words[4]), 3, 512);
                    yield 1;
                }
                case "fill" -> fill(level, position(words, 1), position(words, 4), state(words[7]));
                case "summon" -> {
                    level.addFreshEntity(new Entity(Identifier.parse(words[1]).toString(),
                            Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                    yield 1;
                }
                case "op" -> {
                    if (!source.hasPermission(3)) throw new IllegalArgumentException("Unknown command word 'op'");
                    source.getServer().join(words[1]).setPermissionLevel(4);
                    source.sendSystemMessage(Component.literal("Made " + words[1] + " a server operator"));
                    yield 1;
                }
                case "gamemode" -> {
                    if (!List.of("creative", "survival").contains(words[1])) {
                        throw new IllegalArgumentException("Unknown game mode " + words[1]);
                    }
                    // Only the instant-build flag changes here. Minecraft's gamemode sets the
                    // player's game type, which also changes other abilities such as flying and
                    // taking damage.
                    source.getPlayerOrException().getAbilities().instabuild = words[1].equals("creative");
                    yield 1;
                }
                default -> dispatcher.execute(command, source);
            };
        } catch (RuntimeException error) {
            String reason = error instanceof ArrayIndexOutOfBoundsException ? "missing argument" : error.getMessage();
            source.sendSystemMessage(Component.literal("Command failed: " + command + " (" + reason + ")"));
            return 0;
        }
    }

    private static Player self(CommandSourceStack source, String target) {
        if (!target.equals("@s")) throw new IllegalArgumentException("Only @s is known as a target");
        return source.getPlayerOrException();
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    private static BlockState state(String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (block == null) throw new IllegalArgumentException("Unknown block " + id);
        return block.defaultBlockState();
    }

    /** The position typed as three whole numbers from words[first] on. */
    public static BlockPos position(String[] words, int first) {
        return new BlockPos(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]),
                Integer.parseInt(words[first + 2]));
    }

    /** Into the main hand when it is empty or holds the item, else the off hand when so; the count given. */
    private static int give(Player player, Item item, int count) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.isEmpty()) {
                player.setItemInHand(hand, new ItemStack(item, count));
                return count;
            }
            // The held stack grows past its maximum size here, whereas Minecraft's give splits
            // large counts into stacks of at most the item's maximum.
            if (held.getItem() == item) {
                held.grow(count);
                return count;
            }
        }
        return 0;
    }

    /** A JSON text as plain text, each part with a colour wrapped as {@code <colour>text</colour>}. */
    private static String text(JsonElement json) {
        if (json.isJsonArray()) {
            StringBuilder text = new StringBuilder();
            json.getAsJsonArray().forEach(part -> text.append(text(part)));
            return text.toString();
        }
        if (json.isJsonPrimitive()) return json.getAsString();
        JsonObject part = json.getAsJsonObject();
        String text = part.has("text") ? part.get("text").getAsString() : "";
        if (!part.has("color")) return text;
        String colour = part.get("color").getAsString();
        return "<" + colour + ">" + text + "</" + colour + ">";
    }

    /**
     * No block-count limit is checked here, whereas Minecraft's fill refuses areas larger than its
     * set maximum.
     */
    private static int fill(ServerLevel level, BlockPos from, BlockPos to, BlockState state) {
        List<BlockPos> box = BlockPos.betweenClosed(from, to);
        for (BlockPos pos : box) level.setBlock(pos, state, 3, 512);
        return box.size();
    }

    /**
     * Removes the entities that {@code @e[key=value,…]} selects: x, y, z with dx, dy, dz select the entities
     * inside the blocks from (x, y, z) to (x + dx, y + dy, z + dz), both ends included; type=ID or type=!ID
     * selects by type. Returns how many were removed.
     */
    private static int kill(ServerLevel level, String selector) {
        if (!selector.startsWith("@e")) throw new IllegalArgumentException("Only @e is known as a selector");
        Map<String, String> filters = new HashMap<>();
        if (selector.startsWith("@e[") && selector.endsWith("]")) {
            for (String filter : selector.substring(3, selector.length() - 1).split(",")) {
                String[] pair = filter.split("=", 2);
                filters.put(pair[0].trim(), pair[1].trim());
            }
        }
        List<Entity> entities = level.getEntities();
        int before = entities.size();
        entities.removeIf(entity -> selects(filters, entity));
        return before - entities.size();
    }

    private static boolean selects(Map<String, String> filters, Entity entity) {
        String type = filters.get("type");
        if (type != null) {
            boolean negated = type.startsWith("!");
            boolean same = entity.getType().equals(Identifier.parse(negated ? type.substring(1) : type).toString());
            if (same == negated) return false;
        }
        return inside(filters, "x", "dx", entity.getX())
                && inside(filters, "y", "dy", entity.getY())
                && inside(filters, "z", "dz", entity.getZ());
    }

    /**
     * Only the entity's position is tested here, whereas Minecraft's dx, dy and dz select entities
     * whose hitbox overlaps the box.
     */
    private static boolean inside(Map<String, String> filters, String axis, String size, double value) {
        if (!filters.containsKey(axis)) return true;
        double start = Double.parseDouble(filters.get(axis));
        return value >= start && value < start + Double.parseDouble(filters.getOrDefault(size, "0")) + 1;
    }
}
