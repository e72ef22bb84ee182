/*
 * Adds a placeable marker item and chat commands that let a player pick two opposite corners and
 * then clear every breakable block in the box between them. All game classes and members are
 * reached through reflection by name. The use-block handler places plain TNT blocks as markers and
 * records them, first in FIRST_CORNERS and then, once a second corner is set, in READY_SELECTIONS.
 * Clicking one of a ready selection's markers with flint and steel turns it into a DeletionJob.
 * The server tick handler then drops selections whose markers vanished, advances jobs under a
 * shared per-tick block budget, spawns counted loot when a job ends, and queues two delayed fluid
 * sweeps over the same box. Selection and job state is kept in static maps keyed by an owner key,
 * and reflective lookups are cached per runtime class.
 */
package com.obrotor.voidperimetertnt;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;

/**
 * All state lives in static fields, so corners, selections, jobs and the block limit are shared by
 * every world and player in one game process. onInitialize is the one instance entry point.
 */
public final class VoidPerimeterTntMod implements ModInitializer {
    private static final String MOD_ID = "voidperimetertnt";
    /**
     * Namespaced id of the registered item. createItemResourceKey splits it at the colon, and
     * commandGive places it into a give command.
     */
    private static final String ITEM_ID = MOD_ID + ":void_tnt";
    /**
     * Appears in the load message and in every error line written by reportRuntimeError.
     */
    private static final String VERSION = "1.1.2-manual-ignition+26.2";

    /**
     * Ticks a DeletionJob waits after ignition. processJobs lowers it by one per tick and plays
     * effects when it reaches 40, 20 and 0, so scanning starts on the tick after it hits 0.
     */
    private static final int FUSE_TICKS = 60;
    /**
     * Block positions that all deletion jobs together may visit in one tick. Jobs earlier in JOBS
     * spend it first. For example, with two jobs of 40,000 blocks each, the first gets 40,000 and
     * the second gets the remaining 10,000.
     */
    private static final int BLOCKS_PER_TICK_GLOBAL = 50_000;
    /**
     * Per-tick budget shared by all due fluid sweeps in CLEANUPS, spent in list order in the same
     * way as the deletion budget.
     */
    private static final int LIQUID_BLOCKS_PER_TICK_GLOBAL = 50_000;
    /**
     * Flag value that setAirFast passes to setBlock when clearing a block. setBlockNormal passes a
     * different value when placing markers.
     */
    private static final int SET_AIR_FLAGS = 2 | 16 | 32;
    /**
     * Last argument that setAirFast gives to the four-parameter setBlock overload. setBlockNormal
     * passes its own value in that slot.
     */
    private static final int SET_AIR_RECURSION_DEPTH = 0;
    /**
     * Starting maximum box volume in blocks. commandLimit replaces it, and a value of 0 turns the
     * check in markCorner off.
     */
    private static final long DEFAULT_LIMIT = 50_000_000L;

    /**
     * Block ids that a deletion job skips without inspecting the state. isUnbreakable checks this
     * set first and only then falls back to testing for a negative destroy speed.
     */
    private static final Set<String> UNBREAKABLE_IDS = Set.of(
            "minecraft:bedrock",
            "minecraft:barrier",
            "minecraft:command_block",
            "minecraft:chain_command_block",
            "minecraft:repeating_command_block",
            "minecraft:end_portal",
            "minecraft:end_portal_frame",
            "minecraft:end_gateway",
            "minecraft:jigsaw",
            "minecraft:structure_block",
            "minecraft:structure_void",
            "minecraft:reinforced_deepslate"
    );

    /**
     * Owner key to the single first corner still waiting for its partner. validateSelections drops
     * an entry once the TNT block at its position is gone.
     */
    private static final Map<String, Corner> FIRST_CORNERS = new HashMap<>();
    /**
     * Owner key to a finished two-corner box waiting for ignition. While an entry exists,
     * onUseBlock refuses to place more markers for that owner.
     */
    private static final Map<String, PendingSelection> READY_SELECTIONS = new HashMap<>();
    /**
     * Running deletion jobs in ignition order. This order decides which job spends the per-tick
     * block budget first.
     */
    private static final List<DeletionJob> JOBS = new ArrayList<>();
    /**
     * Pending fluid sweeps. Each one becomes due once serverTick reaches its startTick.
     */
    private static final List<LiquidCleanupJob> CLEANUPS = new ArrayList<>();

    /**
     * Cache of the reflected world methods, keyed by the world's runtime class and filled lazily
     * by worldAccess.
     */
    private static final Map<Class<?>, WorldAccess> WORLD_ACCESS = new HashMap<>();
    /**
     * Per-class caches filled through computeIfAbsent, so each state or fluid class is searched
     * for these methods when it is first seen.
     */
    private static final Map<Class<?>, Method> STATE_IS_AIR = new HashMap<>();
    private static final Map<Class<?>, Method> STATE_GET_BLOCK = new HashMap<>();
    private static final Map<Class<?>, Method> STATE_GET_FLUID = new HashMap<>();
    private static final Map<Class<?>, Method> FLUID_IS_EMPTY = new HashMap<>();
    private static final Map<Class<?>, Method> STATE_DESTROY_SPEED = new HashMap<>();

    /**
     * Current volume limit, global rather than per player. markCorner reads it when a second
     * corner completes a box.
     */
    private static long blockLimit = DEFAULT_LIMIT;
    /**
     * Count of server ticks seen since load. LiquidCleanupJob start ticks are compared against it.
     */
    private static long serverTick;
    /**
     * Server object from the most recent tick. runServerCommand returns 0 until the first tick has
     * stored it.
     */
    private static Object currentServer;
    /**
     * The registered item object. isStackItem compares stacks against it by identity.
     */
    private static Object voidTntItem;
    private static Object vanillaTntItem;
    private static Object flintAndSteelItem;
    /**
     * Default state of the plain TNT block, placed by onUseBlock as corner markers.
     */
    private static Object vanillaTntState;
    /**
     * Filled on first use by ensureAirState and reused for every cleared block.
     */
    private static Object airState;
    private static Object blockRegistry;
    private static Method blockRegistryGetKey;
    /**
     * Filled once by ensureBlockPositionClasses. The mutable constructor and setter stay null when
     * they cannot be found.
     */
    private static Constructor<?> immutableBlockPosCtor;
    private static Constructor<?> mutableBlockPosCtor;
    private static Method mutableBlockPosSet;
    /**
     * Set by the first reported error, so only that error prints a full stack trace.
     */
    private static boolean runtimeErrorReported;

    @Override
    public void onInitialize() {
        // The item is registered first so that the item, flint and TNT references exist before any
        // command or block handler can run.
        try {
            registerVoidTntItem();
            registerCommands();
            registerUseBlock();
            registerServerTick();
            System.out.println("[VoidPerimeterTNT] " + VERSION
                    + " loaded for Minecraft 26.2. Manual flint-and-steel ignition; "
                    + "direct AIR replacement; green loot coordinates enabled.");
        } catch (Throwable error) {
            // Every failure, reflective or not, is rethrown with a message, so a missing class or
            // member stops initialization instead of being logged and ignored.
            throw new IllegalStateException("VoidPerimeterTNT could not initialize for Minecraft 26.2.", error);
        }
    }

    /**
     * Builds an Item.Properties object, tags it with the item's resource key when the properties
     * type supports that, constructs an Item from it and registers it under
     * BuiltInRegistries.ITEM. It also caches the vanilla TNT and flint-and-steel items and the
     * default TNT block state.
     */
    private static void registerVoidTntItem() throws Exception {
        Class<?> itemClass = Class.forName("net.minecraft.world.item.Item");
        Class<?> propertiesClass = Class.forName("net.minecraft.world.item.Item$Properties");

        Constructor<?> propertiesCtor = propertiesClass.getDeclaredConstructor();
        makeAccessible(propertiesCtor);
        Object settings = propertiesCtor.newInstance();

        // The key is created before the item because setId, when present, has to receive it ahead
        // of construction.
        Object itemKey = createItemResourceKey(ITEM_ID);
        Method setId = findMethodForArguments(propertiesClass, "setId", itemKey);
        if (setId != null) {
            // setId may return a new properties object. A non-null return replaces settings, so
            // either builder style ends with the tagged object.
            Object updated = setId.invoke(settings, itemKey);
            if (updated != null) settings = updated;
        }

        // Takes the first declared one-parameter Item constructor whose parameter accepts the
        // properties object.
        Constructor<?> itemCtor = null;
        for (Constructor<?> constructor : itemClass.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 1
                    && constructor.getParameterTypes()[0].isAssignableFrom(settings.getClass())) {
                itemCtor = constructor;
                makeAccessible(itemCtor);
                break;
            }
        }
        if (itemCtor == null) throw new NoSuchMethodException("Item(Item.Properties)");
        Object builtItem = itemCtor.newInstance(settings);

        Class<?> builtInRegistries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        Object itemRegistry = builtInRegistries.getField("ITEM").get(null);
        Class<?> registryClass = Class.forName("net.minecraft.core.Registry");

        // First pass: a static three-argument register whose first two parameters accept the
        // registry and key, and whose third accepts the item or is Object, which covers a generic
        // erased signature.
        Method register = null;
        for (Method method : registryClass.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())
                    || !method.getName().equals("register")
                    || method.getParameterCount() != 3) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types[0].isAssignableFrom(itemRegistry.getClass())
                    && types[1].isAssignableFrom(itemKey.getClass())
                    && (types[2].isAssignableFrom(builtItem.getClass()) || types[2] == Object.class)) {
                register = method;
                break;
            }
        }
        // Second pass: any static three-argument register at all. If its types do not fit, the
        // invoke below throws and initialization fails.
        if (register == null) {
            for (Method method : registryClass.getMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        && method.getName().equals("register")
                        && method.getParameterCount() == 3) {
                    register = method;
                    break;
                }
            }
        }
        if (register == null) throw new NoSuchMethodException("Registry.register(Registry, ResourceKey, Item)");

        Object registered = register.invoke(null, itemRegistry, itemKey, builtItem);
        // The value returned by register is preferred. The constructed item is used when register
        // returns null.
        voidTntItem = registered != null ? registered : builtItem;

        Class<?> itemsClass = Class.forName("net.minecraft.world.item.Items");
        vanillaTntItem = itemsClass.getField("TNT").get(null);
        flintAndSteelItem = itemsClass.getField("FLINT_AND_STEEL").get(null);

        Class<?> blocksClass = Class.forName("net.minecraft.world.level.block.Blocks");
        Object vanillaTntBlock = blocksClass.getField("TNT").get(null);
        // Cached so marker placement needs no further lookup.
        vanillaTntState = invokeFirstNoArgsStrict(vanillaTntBlock, "defaultBlockState");
        System.out.println("[VoidPerimeterTNT] Registered item " + ITEM_ID);
    }

    /**
     * Turns a namespaced id into an item ResourceKey. For "voidperimetertnt:void_tnt", namespace
     * is "voidperimetertnt" and path is "void_tnt". An id without a colon gets namespace
     * "minecraft" and is used whole as the path.
     */
    private static Object createItemResourceKey(String id) throws Exception {
        int separator = id.indexOf(':');
        String namespace = separator >= 0 ? id.substring(0, separator) : "minecraft";
        String path = separator >= 0 ? id.substring(separator + 1) : id;

        Class<?> idClass = loadFirstClass(
                "net.minecraft.resources.Identifier",
                "net.minecraft.resources.ResourceLocation"
        );
        Object identifier = null;
        // Two-argument factories are tried in order, and the first non-null result wins. A missing
        // method or a rejected input moves on to the next name.
        for (String methodName : List.of("fromNamespaceAndPath", "tryBuild")) {
            try {
                identifier = idClass.getMethod(methodName, String.class, String.class)
                        .invoke(null, namespace, path);
                if (identifier != null) break;
            } catch (Throwable ignored) {
                // Try another mapped/API name compatible with this Minecraft build.
            }
        }
        if (identifier == null) {
            // Single-string parsers receive the full id, colon included.
            for (String methodName : List.of("parse", "tryParse")) {
                try {
                    identifier = idClass.getMethod(methodName, String.class).invoke(null, id);
                    if (identifier != null) break;
                } catch (Throwable ignored) {
                    // Try another name.
                }
            }
        }
        // Last resort: the first declared constructor that takes either two strings or one string.
        if (identifier == null) {
            for (Constructor<?> constructor : idClass.getDeclaredConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == 2 && types[0] == String.class && types[1] == String.class) {
                    makeAccessible(constructor);
                    identifier = constructor.newInstance(namespace, path);
                    break;
                }
                if (types.length == 1 && types[0] == String.class) {
                    makeAccessible(constructor);
                    identifier = constructor.newInstance(id);
                    break;
                }
            }
        }
        if (identifier == null) throw new IllegalStateException("Could not create identifier " + id);

        Class<?> registriesClass = Class.forName("net.minecraft.core.registries.Registries");
        Object itemRegistryKey = registriesClass.getField("ITEM").get(null);
        Class<?> resourceKeyClass = Class.forName("net.minecraft.resources.ResourceKey");
        // Looks for a static two-argument create whose parameters accept the item registry key and
        // the identifier. The first such method found is invoked and its result is returned.
        for (Method create : resourceKeyClass.getMethods()) {
            if (!Modifier.isStatic(create.getModifiers())
                    || !create.getName().equals("create")
                    || create.getParameterCount() != 2) {
                continue;
            }
            Class<?>[] types = create.getParameterTypes();
            if (types[0].isAssignableFrom(itemRegistryKey.getClass())
                    && types[1].isAssignableFrom(identifier.getClass())) {
                return create.invoke(null, itemRegistryKey, identifier);
            }
        }
        throw new NoSuchMethodException("ResourceKey.create(Registries.ITEM, Identifier)");
    }

    private static void registerCommands() throws Exception {
        // The handler treats args[0] as the command dispatcher, skips the call when it is absent,
        // and returns null.
        EventBridge.register(
                "net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback",
                "EVENT",
                "net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback",
                args -> {
                    if (args.length > 0 && args[0] != null) {
                        registerCommandTree(args[0]);
                    }
                    return null;
                }
        );
    }

    private static void registerUseBlock() throws Exception {
        EventBridge.register(
                "net.fabricmc.fabric.api.event.player.UseBlockCallback",
                "EVENT",
                "net.fabricmc.fabric.api.event.player.UseBlockCallback",
                VoidPerimeterTntMod::onUseBlock
        );
    }

    private static void registerServerTick() throws Exception {
        EventBridge.register(
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents",
                "END_SERVER_TICK",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndTick",
                args -> {
                    // args[0] is taken as the server and passed to onServerTick. Nothing is done
                    // when the array is empty.
                    if (args.length > 0) onServerTick(args[0]);
                    return null;
                }
        );
    }

    /**
     * Builds the command trees through Brigadier classes loaded by the mod's own class loader,
     * then registers two roots that share the same actions.
     */
    private static void registerCommandTree(Object dispatcher) throws Exception {
        ClassLoader loader = VoidPerimeterTntMod.class.getClassLoader();
        Class<?> literalBuilderClass = Class.forName("com.mojang.brigadier.builder.LiteralArgumentBuilder", true, loader);
        Class<?> requiredBuilderClass = Class.forName("com.mojang.brigadier.builder.RequiredArgumentBuilder", true, loader);
        Class<?> argumentTypeClass = Class.forName("com.mojang.brigadier.arguments.ArgumentType", true, loader);
        Class<?> integerArgumentClass = Class.forName("com.mojang.brigadier.arguments.IntegerArgumentType", true, loader);
        Class<?> longArgumentClass = Class.forName("com.mojang.brigadier.arguments.LongArgumentType", true, loader);
        Class<?> commandClass = Class.forName("com.mojang.brigadier.Command", true, loader);
        Class<?> contextClass = Class.forName("com.mojang.brigadier.context.CommandContext", true, loader);

        Method literal = literalBuilderClass.getMethod("literal", String.class);
        Method argument = requiredBuilderClass.getMethod("argument", String.class, argumentTypeClass);
        Method integer = integerArgumentClass.getMethod("integer", int.class, int.class);
        Method getInteger = integerArgumentClass.getMethod("getInteger", contextClass, String.class);
        Method getLong = longArgumentClass.getMethod("getLong", contextClass, String.class);

        Object longArgument;
        try {
            // Prefers the overload with both a minimum and a maximum. The one-argument form still
            // keeps values at 0 or above.
            longArgument = longArgumentClass.getMethod("longArg", long.class, long.class)
                    .invoke(null, 0L, Long.MAX_VALUE);
        } catch (NoSuchMethodException ignored) {
            longArgument = longArgumentClass.getMethod("longArg", long.class).invoke(null, 0L);
        }

        // English root. The spanish flag only changes which alias of each action is added first
        // and the names of give, limit and their arguments.
        registerRoot(dispatcher, literal, argument, integer, getInteger, getLong, commandClass,
                "voidtnt", false, longArgument);
        registerRoot(dispatcher, literal, argument, integer, getInteger, getLong, commandClass,
                "tntvacio", true, longArgument);
        System.out.println("[VoidPerimeterTNT] Registered /voidtnt and /tntvacio commands.");
    }

    private static void registerRoot(
            Object dispatcher,
            Method literal,
            Method argument,
            Method integer,
            Method getInteger,
            Method getLong,
            Class<?> commandClass,
            String rootName,
            boolean spanish,
            Object longArgument
    ) throws Exception {
        // Each pair of addLiteral calls below adds both the English and the Spanish word for the
        // same action under this root.
        Object root = literal.invoke(null, rootName);

        addLiteral(root, literal, commandClass, spanish ? "convertir" : "convert",
                context -> commandConvert(context));
        addLiteral(root, literal, commandClass, spanish ? "convert" : "convertir",
                context -> commandConvert(context));

        addLiteral(root, literal, commandClass, spanish ? "estado" : "status",
                context -> commandStatus(context));
        addLiteral(root, literal, commandClass, spanish ? "status" : "estado",
                context -> commandStatus(context));

        addLiteral(root, literal, commandClass, spanish ? "cancelar" : "cancel",
                context -> commandCancel(context));
        addLiteral(root, literal, commandClass, spanish ? "cancel" : "cancelar",
                context -> commandCancel(context));

        // "give" with no amount runs commandGive with 1.
        String giveName = spanish ? "dar" : "give";
        Object give = literal.invoke(null, giveName);
        invokeOneArg(give, "executes", newCommandExecutor(
                commandClass,
                context -> commandGive(context, 1)
        ));
        String amountName = spanish ? "cantidad" : "amount";
        // The integer argument type limits the amount to 1 through 64 before commandGive sees it.
        Object amount = argument.invoke(null, amountName, integer.invoke(null, 1, 64));
        invokeOneArg(amount, "executes", newCommandExecutor(
                commandClass,
                context -> commandGive(context, ((Number) getInteger.invoke(null, context, amountName)).intValue())
        ));
        invokeOneArg(give, "then", amount);
        invokeOneArg(root, "then", give);

        String limitName = spanish ? "limite" : "limit";
        Object limit = literal.invoke(null, limitName);
        // Only an explicit Boolean true counts. invokeCompatible returns null when hasPermission
        // is missing or throws, so in those cases the limit branch is hidden.
        invokeOneArg(limit, "requires", (Predicate<Object>) source ->
                Boolean.TRUE.equals(invokeCompatible(source, "hasPermission", 2)));
        String limitArgumentName = spanish ? "bloques" : "blocks";
        // Uses the non-negative long argument built earlier. A value of 0 means no limit.
        Object limitArgument = argument.invoke(null, limitArgumentName, longArgument);
        invokeOneArg(limitArgument, "executes", newCommandExecutor(
                commandClass,
                context -> commandLimit(context, ((Number) getLong.invoke(null, context, limitArgumentName)).longValue())
        ));
        invokeOneArg(limit, "then", limitArgument);
        invokeOneArg(root, "then", limit);
        // The root is registered only after every child has been attached to it.
        invokeOneArg(dispatcher, "register", root);
    }

    /**
     * Wraps a CommandBody in a dynamic proxy that implements Brigadier's Command interface. Calls
     * to run pass the command context to the body. Errors are reported and turned into 0, so they
     * never propagate to the dispatcher.
     */
    private static Object newCommandExecutor(Class<?> commandClass, CommandBody body) {
        return Proxy.newProxyInstance(
                VoidPerimeterTntMod.class.getClassLoader(),
                new Class<?>[]{commandClass},
                (proxy, method, args) -> {
                    // toString, hashCode and equals are answered locally so the proxy behaves
                    // sensibly when logged or stored in hashed collections.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "VoidPerimeterTNT command executor";
                            case "hashCode" -> System.identityHashCode(proxy);
                            // Equality is identity with the proxy itself.
                            case "equals" -> proxy == (args != null && args.length != 0 ? args[0] : null);
                            default -> null;
                        };
                    }
                    // Any other interface method returns 0 without running the body.
                    if (!method.getName().equals("run")) return 0;
                    try {
                        return body.run(args != null && args.length != 0 ? args[0] : null);
                    } catch (Throwable error) {
                        reportRuntimeError("command", error);
                        return 0;
                    }
                }
        );
    }

    /**
     * Creates a literal node that runs body, then attaches it as a child of parent.
     */
    private static void addLiteral(
            Object parent,
            Method literal,
            Class<?> commandClass,
            String name,
            CommandBody body
    ) throws Exception {
        Object node = literal.invoke(null, name);
        invokeOneArg(node, "executes", newCommandExecutor(commandClass, body));
        invokeOneArg(parent, "then", node);
    }

    /**
     * Swaps every plain TNT stack in the player's hands for a void TNT stack of the same size and
     * reports the total. For example, 5 in the main hand and 3 in the off hand report 8 converted.
     */
    private static int commandConvert(Object context) throws Exception {
        Object source = invokeFirstNoArgs(context, "getSource");
        Object player = findPlayer(source);
        if (player == null) {
            sendMessage(source, "Este comando solo puede usarlo un jugador.");
            return 0;
        }

        int converted = 0;
        // Both hands come from the InteractionHand enum, so the off hand is checked as well.
        for (Object hand : interactionHands()) {
            Object stack = invokeCompatible(player, "getItemInHand", hand);
            // Empty hands and stacks of any other item are skipped.
            if (stack == null || !isStackItem(stack, vanillaTntItem)) continue;
            int count = stackCount(stack);
            Object replacement = createItemStack(voidTntItem, count);
            // The replacement is a new stack put into the same hand. The old stack object is not
            // modified.
            Method setItemInHand = findMethodForArguments(player.getClass(), "setItemInHand", hand, replacement);
            if (setItemInHand == null) throw new NoSuchMethodException("Player.setItemInHand");
            setItemInHand.invoke(player, hand, replacement);
            converted += count;
        }

        if (converted == 0) {
            sendMessage(source, "Sostén TNT normal en la mano principal o secundaria.");
            return 0;
        }
        sendMessage(source, "Convertidas " + converted + " TNT en TNT de Perímetro VOID.");
        return 1;
    }

    private static int commandGive(Object context, int amount) {
        Object source = invokeFirstNoArgs(context, "getSource");
        Object player = findPlayer(source);
        if (player == null) {
            sendMessage(source, "Este comando solo puede usarlo un jugador.");
            return 0;
        }
        String command = "give @s " + ITEM_ID + " " + amount;
        int result = runServerCommand(elevateSource(source), command);
        // A positive command result counts as delivered. runServerCommand returns 0 when no server
        // has ticked yet or the command cannot be run.
        if (result > 0) {
            sendMessage(source, "Recibiste " + amount + " TNT de Perímetro VOID.");
            return 1;
        }
        sendMessage(source, "No se pudo entregar la TNT de Perímetro VOID.");
        return 0;
    }

    /**
     * Sets the global volume limit, with 0 meaning unlimited. It affects only boxes completed
     * afterwards. Ready selections and running jobs keep the size they already have.
     */
    private static int commandLimit(Object context, long value) {
        Object source = invokeFirstNoArgs(context, "getSource");
        blockLimit = value;
        sendMessage(source, value == 0
                ? "Límite desactivado: volumen ilimitado."
                : "Nuevo límite por perímetro: " + value + " bloques.");
        return 1;
    }

    /**
     * Reports the caller's first corner, ready box, running job count and the global limit in one
     * chat line.
     */
    private static int commandStatus(Object context) {
        Object source = invokeFirstNoArgs(context, "getSource");
        Object player = findPlayer(source);
        String key = ownerKey(player, source);
        Corner first = FIRST_CORNERS.get(key);
        PendingSelection ready = READY_SELECTIONS.get(key);
        // Counts only running deletion jobs. Queued fluid sweeps are not included.
        long activeJobs = JOBS.stream().filter(job -> job.ownerKey.equals(key)).count();
        String firstText = first == null
                ? "ninguna"
                : first.x + ", " + first.y + ", " + first.z;
        String readyText = ready == null
                ? "no"
                : "sí (" + ready.corner1X + ", " + ready.corner1Y + ", " + ready.corner1Z
                + " ↔ " + ready.corner2X + ", " + ready.corner2Y + ", " + ready.corner2Z + ")";
        sendMessage(source, "Primera esquina: " + firstText
                + " | perímetro listo: " + readyText
                + " | excavaciones: " + activeJobs
                + " | límite: " + (blockLimit == 0 ? "ilimitado" : blockLimit));
        return 1;
    }

    /**
     * Forgets every corner, ready box, deletion job and fluid sweep stored under the caller's
     * owner key. Marker TNT blocks stay in the world. A job removed in the middle of its scan
     * keeps the air it already made, but it spawns no loot and sends no final message, because
     * finish is never called.
     */
    private static int commandCancel(Object context) {
        Object source = invokeFirstNoArgs(context, "getSource");
        Object player = findPlayer(source);
        String key = ownerKey(player, source);
        FIRST_CORNERS.remove(key);
        READY_SELECTIONS.remove(key);
        JOBS.removeIf(job -> job.ownerKey.equals(key));
        CLEANUPS.removeIf(job -> job.ownerKey.equals(key));
        sendMessage(source, "Selección y excavaciones de VoidPerimeterTNT canceladas.");
        return 1;
    }

    /**
     * Use-block handler. args holds the player, the world, the hand and the hit result, in that
     * order. Flint and steel may ignite a ready selection. Void TNT places a marker on the clicked
     * face and records it as a corner. Every other item returns PASS.
     */
    private static Object onUseBlock(Object[] args) {
        if (args == null || args.length < 4) return interactionResult("PASS");
        Object player = args[0];
        Object world = args[1];
        Object hand = args[2];
        Object hitResult = args[3];
        try {
            Object stack = invokeCompatible(player, "getItemInHand", hand);
            if (stack == null) return interactionResult("PASS");
            // Flint and steel is checked first. A click on a block that belongs to no selection
            // returns PASS, which leaves it to other handlers.
            if (isStackItem(stack, flintAndSteelItem)) {
                if (!isServerWorld(world)) return interactionResult("PASS");
                Object clickedPos = invokeFirstNoArgsStrict(hitResult, "getBlockPos");
                if (tryIgniteSelection(world, player,
                        commandSourceFromPlayer(player), stack, hand, clickedPos)) {
                    return interactionResult("SUCCESS");
                }
                return interactionResult("PASS");
            }
            if (!isStackItem(stack, voidTntItem)) return interactionResult("PASS");
            // On the non-server side it reports SUCCESS without changing anything. Placement and
            // bookkeeping happen only in the server world.
            if (!isServerWorld(world)) return interactionResult("SUCCESS");

            Object source = commandSourceFromPlayer(player);
            String key = ownerKey(player, source);
            // Each owner may hold one ready box at a time, and it must be ignited or cancelled
            // before new markers are accepted.
            if (READY_SELECTIONS.containsKey(key)) {
                sendMessage(source, "Ya tienes un perímetro listo. Enciende una de sus TNT con mechero o "
                        + "usa /voidtnt cancel.");
                return interactionResult("FAIL");
            }

            Object clicked = invokeFirstNoArgsStrict(hitResult, "getBlockPos");
            Object direction = invokeFirstNoArgsStrict(hitResult, "getDirection");
            // The marker goes into the neighbouring block on the clicked face. relative is tried
            // first, then offset.
            Object target = invokeCompatible(clicked, "relative", direction);
            if (target == null) target = invokeCompatible(clicked, "offset", direction);
            if (target == null) throw new NoSuchMethodException("BlockPos.relative(Direction)");

            Object targetState = getBlockState(world, target);
            // A target that cannot be replaced fails without using up the item.
            if (!stateIsReplaceable(targetState)) return interactionResult("FAIL");
            // A plain TNT block is placed, not a custom block. isVanillaTntAt later recognizes
            // markers by the id minecraft:tnt.
            setBlockNormal(world, target, vanillaTntState);
            // Creative players keep their stack. If the creative check fails, the stack is treated
            // as non-creative and shrinks.
            if (!isCreative(player)) shrinkStack(stack, 1);
            markCorner(world, player, source,
                    blockPosCoordinate(target, "getX", "x"),
                    blockPosCoordinate(target, "getY", "y"),
                    blockPosCoordinate(target, "getZ", "z"));
            return interactionResult("SUCCESS");
        } catch (Throwable error) {
            reportRuntimeError("use block", error);
            return interactionResult("FAIL");
        }
    }

    /**
     * Records a corner for the owner. With no stored first corner, or one in another world, this
     * corner becomes the first. Otherwise it pairs with the stored corner to form a ready box,
     * provided the volume passes the limit.
     */
    private static void markCorner(Object world, Object player, Object source, int x, int y, int z) {
        String key = ownerKey(player, source);
        Corner first = FIRST_CORNERS.get(key);
        // A first corner in a different world is replaced, not paired, because a box must lie in
        // one world.
        if (first == null || first.world != world) {
            FIRST_CORNERS.put(key, new Corner(world, player, source, x, y, z));
            markedCornerEffect(source, x, y, z);
            sendMessage(source, "Primera esquina marcada en X " + x + ", Y " + y + ", Z " + z + ".");
            return;
        }
        // Clicking the same block again keeps the first corner and asks for the opposite one.
        if (first.x == x && first.y == y && first.z == z) {
            sendMessage(source, "La segunda TNT debe estar en la esquina opuesta.");
            return;
        }
        // The first corner is removed before the limit check, so a box that is too large discards
        // both corners and the player starts over.
        FIRST_CORNERS.remove(key);

        // Normalizes to min and max per axis. Corners (5,70,-3) and (2,64,1) give min (2,64,-3)
        // and max (5,70,1), which is 4 × 7 × 5 = 140 blocks.
        int minX = Math.min(first.x, x);
        int minY = Math.min(first.y, y);
        int minZ = Math.min(first.z, z);
        int maxX = Math.max(first.x, x);
        int maxY = Math.max(first.y, y);
        int maxZ = Math.max(first.z, z);
        long volume = volumeInclusive(minX, minY, minZ, maxX, maxY, maxZ);
        // Falls back to the first corner's source and owner when the current ones are null.
        Object notificationSource = source != null ? source : first.source;
        Object owner = player != null ? player : first.owner;
        // A limit of 0 disables the check. An overflowing volume becomes Long.MAX_VALUE, which
        // exceeds any positive limit.
        if (blockLimit > 0 && volume > blockLimit) {
            sendMessage(notificationSource, "El volumen es de " + volume
                    + " bloques y supera el límite de " + blockLimit
                    + ". Usa /voidtnt limit 0 para desactivarlo.");
            return;
        }

        PendingSelection selection = new PendingSelection(
                key, world, owner, notificationSource,
                minX, minY, minZ, maxX, maxY, maxZ, volume,
                first.x, first.y, first.z, x, y, z
        );
        // The original corner coordinates are kept beside the box, because ignition and marker
        // checks look at these two blocks specifically.
        READY_SELECTIONS.put(key, selection);
        markedCornerEffect(notificationSource, first.x, first.y, first.z);
        markedCornerEffect(notificationSource, x, y, z);
        sendMessage(notificationSource, "Perímetro preparado: " + (maxX - minX + 1)
                + " × " + (maxY - minY + 1)
                + " × " + (maxZ - minZ + 1)
                + " = " + volume
                + " bloques. Enciende una de las dos TNT con mechero para iniciar.");
    }

    /**
     * Handles a flint-and-steel click at clickedPos. It returns true when the click hit a tracked
     * marker, whether or not ignition happened, so the caller reports SUCCESS. It returns false
     * for any other block.
     */
    private static boolean tryIgniteSelection(
            Object world,
            Object player,
            Object source,
            Object stack,
            Object hand,
            Object clickedPos
    ) throws Exception {
        int x = blockPosCoordinate(clickedPos, "getX", "x");
        int y = blockPosCoordinate(clickedPos, "getY", "y");
        int z = blockPosCoordinate(clickedPos, "getZ", "z");
        String key = ownerKey(player, source);

        PendingSelection selection = READY_SELECTIONS.get(key);
        // Ignition requires the owner's own ready box, the same world object, and a click on one
        // of its two corner blocks.
        if (selection != null && selection.world == world && selection.containsCorner(x, y, z)) {
            // If either marker is already gone, the selection is dropped and the click is still
            // treated as handled.
            if (!selectionMarkersPresent(selection)) {
                READY_SELECTIONS.remove(key);
                sendMessage(source, "Selección cancelada: falta una de las dos TNT. "
                        + "Coloca nuevamente ambas esquinas.");
                return true;
            }
            READY_SELECTIONS.remove(key);
            // The two marker TNT blocks are cleared at once instead of being left for the scan,
            // which reaches them only after the fuse.
            setAirFast(world, newBlockPos(selection.corner1X, selection.corner1Y, selection.corner1Z));
            setAirFast(world, newBlockPos(selection.corner2X, selection.corner2Y, selection.corner2Z));
            // Wear on the igniter is optional. Failures inside it are swallowed.
            damageIgniterBestEffort(stack, player, hand, world);
            JOBS.add(selection.createJob());
            primeEffect(source, selection.corner1X, selection.corner1Y, selection.corner1Z);
            primeEffect(source, selection.corner2X, selection.corner2Y, selection.corner2Z);
            sendMessage(source, "Mechero detectado. Excavación iniciada; comienza en 3 segundos.");
            return true;
        }

        // A marker belonging to someone else's ready box is blocked, and the click is consumed.
        if (findReadySelectionAt(world, x, y, z) != null) {
            sendMessage(source, "Esta TNT pertenece a otro perímetro. Solo quien marcó "
                    + "las esquinas puede encenderla.");
            return true;
        }
        // Matches a waiting first corner of any owner, including the caller's own.
        if (findFirstCornerAt(world, x, y, z) != null) {
            sendMessage(source, "Falta la segunda esquina. Esta TNT todavía no puede encenderse.");
            return true;
        }
        return false;
    }

    /**
     * Linear search across every owner's ready box for one whose marker sits at this position in
     * this world.
     */
    private static PendingSelection findReadySelectionAt(Object world, int x, int y, int z) {
        for (PendingSelection selection : READY_SELECTIONS.values()) {
            if (selection.world == world && selection.containsCorner(x, y, z)) return selection;
        }
        return null;
    }

    /**
     * Linear search across every owner's waiting first corner for an exact position match in this
     * world.
     */
    private static Corner findFirstCornerAt(Object world, int x, int y, int z) {
        for (Corner corner : FIRST_CORNERS.values()) {
            if (corner.world == world && corner.x == x && corner.y == y && corner.z == z) return corner;
        }
        return null;
    }

    /**
     * Shows portal particles just above the centre of a marked block. The command runs through an
     * elevated, silenced source, and its result is ignored.
     */
    private static void markedCornerEffect(Object source, int x, int y, int z) {
        String command = "particle minecraft:portal "
                + (x + 0.5) + " " + (y + 0.8) + " " + (z + 0.5)
                + " 0.2 0.2 0.2 0.03 16 force";
        runServerCommand(elevateSource(source), command);
    }

    /**
     * Ignition effect at a corner: a denser particle burst plus the primed-TNT sound, played to
     * all players at the block's coordinates.
     */
    private static void primeEffect(Object source, int x, int y, int z) {
        Object elevated = elevateSource(source);
        String particles = "particle minecraft:portal "
                + (x + 0.5) + " " + (y + 0.8) + " " + (z + 0.5)
                + " 0.35 0.35 0.35 0.08 40 force";
        runServerCommand(elevated, particles);
        String sound = "playsound minecraft:entity.tnt.primed master @a "
                + x + " " + y + " " + z + " 1 1";
        runServerCommand(elevated, sound);
    }

    /**
     * Runs once per server tick. It stores the server for later commands and advances the tick
     * counter, then drops stale selections, works on deletion jobs and runs due fluid sweeps, in
     * that order. An exception stops the remaining steps for this tick only. The next tick starts
     * again from the top.
     */
    private static void onServerTick(Object server) {
        currentServer = server;
        serverTick++;
        try {
            validateSelections();
            processJobs();
            processCleanups();
        } catch (Throwable error) {
            reportRuntimeError("server tick", error);
        }
    }

    /**
     * Checks every waiting corner and ready box against the world each tick. The iterators' remove
     * is used so entries can be dropped while the maps are being walked.
     */
    private static void validateSelections() throws Exception {
        var firstIterator = FIRST_CORNERS.entrySet().iterator();
        while (firstIterator.hasNext()) {
            Corner corner = firstIterator.next().getValue();
            if (!isVanillaTntAt(corner.world, corner.x, corner.y, corner.z)) {
                firstIterator.remove();
                sendMessage(corner.source, "Primera esquina cancelada porque la TNT fue retirada.");
            }
        }

        var readyIterator = READY_SELECTIONS.entrySet().iterator();
        while (readyIterator.hasNext()) {
            PendingSelection selection = readyIterator.next().getValue();
            if (!selectionMarkersPresent(selection)) {
                readyIterator.remove();
                sendMessage(selection.source, "Selección cancelada: una de las TNT fue retirada "
                        + "antes de encenderla.");
            }
        }
    }

    /**
     * True only when both stored corner positions still hold plain TNT.
     */
    private static boolean selectionMarkersPresent(PendingSelection selection) throws Exception {
        return isVanillaTntAt(selection.world, selection.corner1X, selection.corner1Y, selection.corner1Z)
                && isVanillaTntAt(selection.world, selection.corner2X, selection.corner2Y, selection.corner2Z);
    }

    /**
     * Builds a new BlockPos for each call and compares the registry id of the block found there.
     */
    private static boolean isVanillaTntAt(Object world, int x, int y, int z) throws Exception {
        Object state = getBlockState(world, newBlockPos(x, y, z));
        return "minecraft:tnt".equals(blockId(state));
    }

    /**
     * Tries to take one point of durability from the igniter stack by finding a hurtAndBreak
     * overload whose first parameter is an int amount and whose other parameters can be filled
     * from what is at hand.
     */
    private static void damageIgniterBestEffort(Object stack, Object player, Object hand, Object world) {
        if (stack == null || player == null) return;
        try {
            for (Method method : allMethods(stack.getClass())) {
                if (!method.getName().equals("hurtAndBreak") || method.getParameterCount() < 2) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[0] != int.class) continue;

                Object[] args = new Object[parameters.length];
                args[0] = 1;
                boolean compatible = true;
                for (int i = 1; i < parameters.length; i++) {
                    Class<?> type = parameters[i];
                    // Each remaining parameter is matched by type in this order: player, world,
                    // hand, then a Consumer. The first overload where every parameter matches is
                    // invoked once.
                    if (type.isInstance(player)) {
                        args[i] = player;
                    } else if (world != null && type.isInstance(world)) {
                        args[i] = world;
                    } else if (hand != null && type.isInstance(hand)) {
                        args[i] = hand;
                    } else if (type.getName().equals("java.util.function.Consumer")) {
                        // A no-op callback fills any Consumer parameter.
                        args[i] = (Consumer<Object>) ignored -> {};
                    } else {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    makeAccessible(method);
                    method.invoke(stack, args);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Damage is not essential. Breaking the igniter must not prevent the operation.
        }
    }

    /**
     * Advances every deletion job by one tick. Jobs still on their fuse only count down. The
     * others visit blocks from the shared budget, and a job that has covered its whole box is
     * finished, removed and followed by two fluid sweeps.
     */
    private static void processJobs() throws Exception {
        int remainingGlobal = BLOCKS_PER_TICK_GLOBAL;
        Iterator<DeletionJob> iterator = JOBS.iterator();
        while (iterator.hasNext()) {
            DeletionJob job = iterator.next();
            // The fuse phase uses none of the budget. Counting 60 down to 0 triggers effects after
            // the decrements to 40, 20 and 0, three in all.
            if (job.fuse > 0) {
                job.fuse--;
                if (job.fuse % 20 == 0) {
                    primeEffect(job.source, job.corner1X, job.corner1Y, job.corner1Z);
                    primeEffect(job.source, job.corner2X, job.corner2Y, job.corner2Z);
                }
                continue;
            }
            // Non-player entities inside the box are killed once, on the first working tick,
            // before any block is removed.
            if (!job.started) {
                job.started = true;
                killEntitiesInside(job);
            }
            // Once the budget is spent, later jobs visit nothing this tick but are still checked
            // for completion below.
            if (remainingGlobal > 0) {
                remainingGlobal -= job.process(remainingGlobal);
            }
            if (!job.complete()) continue;
            // finish runs before removal so loot and messages use the job's final counts.
            job.finish();
            iterator.remove();
            // Two fluid sweeps over the full box are scheduled, one 20 ticks and one 60 ticks
            // after the job completes.
            CLEANUPS.add(new LiquidCleanupJob(job, serverTick + 20));
            CLEANUPS.add(new LiquidCleanupJob(job, serverTick + 60));
        }
    }

    /**
     * Runs fluid sweeps in list order until the budget is spent. Sweeps that are not yet due are
     * skipped at no cost. A sweep that runs out of budget keeps its cursor and resumes on a later
     * tick.
     */
    private static void processCleanups() throws Exception {
        int remainingGlobal = LIQUID_BLOCKS_PER_TICK_GLOBAL;
        var iterator = CLEANUPS.iterator();
        while (iterator.hasNext() && remainingGlobal > 0) {
            LiquidCleanupJob cleanup = iterator.next();
            if (serverTick < cleanup.startTick) continue;
            remainingGlobal -= cleanup.process(remainingGlobal);
            if (cleanup.complete()) iterator.remove();
        }
    }

    /**
     * Builds one kill command whose selector covers the job's box, with players excluded. The dx,
     * dy and dz values are the extents minus one. For example, a box from (0,60,0) to (9,69,9)
     * gives dx=dy=dz=9.
     */
    private static void killEntitiesInside(DeletionJob job) {
        int dx = job.maxX - job.minX;
        int dy = job.maxY - job.minY;
        int dz = job.maxZ - job.minZ;
        String command = "kill @e[x=" + job.minX + ",y=" + job.minY + ",z=" + job.minZ
                + ",dx=" + dx + ",dy=" + dy + ",dz=" + dz
                + ",type=!minecraft:player]";
        runServerCommand(elevateSource(job.source), command);
    }

    /**
     * Reads a block state through the per-world-class cached getBlockState.
     */
    private static Object getBlockState(Object world, Object position) throws Exception {
        return worldAccess(world).getBlockState.invoke(world, position);
    }

    /**
     * Sets a block to air with the clearing flag values. It prefers the four-parameter setBlock
     * and falls back to the three-parameter one. It throws when the world class has neither.
     */
    private static void setAirFast(Object world, Object position) throws Exception {
        ensureAirState();
        WorldAccess access = worldAccess(world);
        if (access.setBlock4 != null) {
            access.setBlock4.invoke(world, position, airState, SET_AIR_FLAGS, SET_AIR_RECURSION_DEPTH);
        } else if (access.setBlock3 != null) {
            access.setBlock3.invoke(world, position, airState, SET_AIR_FLAGS);
        } else {
            throw new NoSuchMethodException(world.getClass().getName() + ".setBlock");
        }
    }

    /**
     * Places a state with the flag value 3 and, when the four-parameter overload exists, 512 as
     * its extra argument. These values differ from those used for clearing.
     */
    private static void setBlockNormal(Object world, Object position, Object state) throws Exception {
        WorldAccess access = worldAccess(world);
        if (access.setBlock4 != null) {
            access.setBlock4.invoke(world, position, state, 3, 512);
        } else if (access.setBlock3 != null) {
            access.setBlock3.invoke(world, position, state, 3);
        } else {
            throw new NoSuchMethodException(world.getClass().getName() + ".setBlock");
        }
    }

    /**
     * Returns the reflected world methods for this world's class, building and caching them the
     * first time that class is seen.
     */
    private static WorldAccess worldAccess(Object world) throws Exception {
        WorldAccess access = WORLD_ACCESS.get(world.getClass());
        if (access != null) return access;
        access = new WorldAccess(world.getClass());
        WORLD_ACCESS.put(world.getClass(), access);
        return access;
    }

    /**
     * A null state counts as air. When the state has no usable isAir method, the registry id is
     * compared with the three air block ids.
     */
    private static boolean stateIsAir(Object state) {
        if (state == null) return true;
        try {
            Method method = STATE_IS_AIR.computeIfAbsent(
                    state.getClass(), type -> findMethodQuiet(type, "isAir", 0));
            if (method != null) return Boolean.TRUE.equals(method.invoke(state));
        } catch (Throwable ignored) {
            // Fall back to the block id below.
        }
        String id = blockId(state);
        return id.equals("minecraft:air") || id.equals("minecraft:cave_air") || id.equals("minecraft:void_air");
    }

    /**
     * True when the state carries a fluid. Without a getFluidState method it is false. When the
     * fluid state has no isEmpty method, any non-null fluid state counts as fluid.
     */
    private static boolean stateHasFluid(Object state) {
        if (state == null) return false;
        try {
            Method getFluidState = STATE_GET_FLUID.computeIfAbsent(
                    state.getClass(), type -> findMethodQuiet(type, "getFluidState", 0));
            if (getFluidState == null) return false;
            Object fluid = getFluidState.invoke(state);
            if (fluid == null) return false;
            Method isEmpty = FLUID_IS_EMPTY.computeIfAbsent(
                    fluid.getClass(), type -> findMethodQuiet(type, "isEmpty", 0));
            return isEmpty == null || !Boolean.TRUE.equals(isEmpty.invoke(fluid));
        } catch (Throwable ignored) {
            String id = blockId(state);
            return id.equals("minecraft:water")
                    || id.equals("minecraft:lava")
                    || id.equals("minecraft:bubble_column");
        }
    }

    /**
     * Decides whether a marker may go into this block. Air passes at once. Next, the state's own
     * no-argument canBeReplaced decides. A fixed list of ids is used only when that method is
     * missing or fails.
     */
    private static boolean stateIsReplaceable(Object state) {
        if (stateIsAir(state)) return true;
        try {
            // Unlike the other state checks, this lookup is not cached, so it is searched for on
            // every call.
            Method method = findMethodQuiet(state.getClass(), "canBeReplaced", 0);
            if (method != null) return Boolean.TRUE.equals(method.invoke(state));
        } catch (Throwable ignored) {
            // Use the conservative hard-coded replaceable blocks below.
        }
        String id = blockId(state);
        return stateHasFluid(state)
                || id.equals("minecraft:fire")
                || id.equals("minecraft:short_grass")
                || id.equals("minecraft:tall_grass")
                || id.equals("minecraft:snow")
                || id.equals("minecraft:vine")
                || id.equals("minecraft:seagrass")
                || id.equals("minecraft:tall_seagrass");
    }

    /**
     * Returns the block's registry id as text, for example "minecraft:stone". A null state or
     * block reads as "minecraft:air". On a missing key or a reflective failure, the id is taken
     * from toString through normalizeRegistryString.
     */
    private static String blockId(Object state) {
        if (state == null) return "minecraft:air";
        try {
            Method getBlock = STATE_GET_BLOCK.computeIfAbsent(
                    state.getClass(), type -> findMethodQuiet(type, "getBlock", 0));
            Object block = getBlock == null ? null : getBlock.invoke(state);
            if (block == null) return "minecraft:air";
            ensureBlockRegistry();
            Object key = blockRegistryGetKey.invoke(blockRegistry, block);
            return key == null ? normalizeRegistryString(block.toString()) : key.toString();
        } catch (Throwable ignored) {
            return normalizeRegistryString(state.toString());
        }
    }

    /**
     * A block is unbreakable if its id is listed in UNBREAKABLE_IDS or if its two-argument
     * getDestroySpeed returns a negative number. Any failure during the check counts as breakable.
     */
    private static boolean isUnbreakable(Object world, Object state, Object position, String id) {
        if (UNBREAKABLE_IDS.contains(id)) return true;
        try {
            Method getDestroySpeed = STATE_DESTROY_SPEED.computeIfAbsent(
                    state.getClass(),
                    type -> {
                        for (Method method : allMethods(type)) {
                            if (method.getName().equals("getDestroySpeed")
                                    && method.getParameterCount() == 2) {
                                makeAccessible(method);
                                return method;
                            }
                        }
                        return null;
                    }
            );
            if (getDestroySpeed == null) return false;
            Object value = getDestroySpeed.invoke(state, world, position);
            // Only a numeric result below zero marks the block unbreakable. A non-number result
            // counts as breakable.
            return value instanceof Number number && number.floatValue() < 0f;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Adds one to the job's loot counter for each counted block about to be cleared. Both diamond
     * ore variants feed the diamonds counter. All other ids are ignored.
     */
    private static void countDrop(DeletionJob job, String id) {
        switch (id) {
            case "minecraft:diamond_ore", "minecraft:deepslate_diamond_ore" -> job.diamonds++;
            case "minecraft:diamond_block" -> job.diamondBlocks++;
            case "minecraft:ancient_debris" -> job.ancientDebris++;
            case "minecraft:obsidian" -> job.obsidian++;
            default -> {
            }
        }
    }

    /**
     * Looks up BuiltInRegistries.BLOCK and its getKey method the first time they are needed.
     */
    private static void ensureBlockRegistry() throws Exception {
        if (blockRegistry != null && blockRegistryGetKey != null) return;
        Class<?> builtInRegistries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        blockRegistry = builtInRegistries.getField("BLOCK").get(null);
        // The parameter must accept Object, which matches the erased generic getKey. If none does,
        // the first one-parameter getKey is used instead.
        blockRegistryGetKey = findCompatibleMethodByName(
                blockRegistry.getClass(), "getKey", Object.class);
        if (blockRegistryGetKey == null) {
            for (Method method : allMethods(blockRegistry.getClass())) {
                if (method.getParameterCount() == 1 && method.getName().equals("getKey")) {
                    blockRegistryGetKey = method;
                    makeAccessible(blockRegistryGetKey);
                    break;
                }
            }
        }
        if (blockRegistryGetKey == null) throw new NoSuchMethodException("BuiltInRegistries.BLOCK.getKey");
    }

    /**
     * Looks up the air block's default state on first use and caches it.
     */
    private static void ensureAirState() throws Exception {
        if (airState != null) return;
        Class<?> blocksClass = Class.forName("net.minecraft.world.level.block.Blocks");
        Object airBlock = blocksClass.getField("AIR").get(null);
        airState = invokeFirstNoArgsStrict(airBlock, "defaultBlockState");
    }

    /**
     * Resolves the BlockPos(int,int,int) constructor, plus the mutable position's constructor and
     * set(int,int,int) when they exist. The guard checks only the immutable constructor, so a
     * failed mutable lookup is not retried.
     */
    private static void ensureBlockPositionClasses() throws Exception {
        if (immutableBlockPosCtor != null) return;
        Class<?> blockPos = Class.forName("net.minecraft.core.BlockPos");
        immutableBlockPosCtor = blockPos.getConstructor(int.class, int.class, int.class);
        try {
            Class<?> mutable = Class.forName("net.minecraft.core.BlockPos$MutableBlockPos");
            for (Constructor<?> constructor : mutable.getDeclaredConstructors()) {
                // Takes the first declared mutable constructor that has either no parameters or
                // three ints.
                if (constructor.getParameterCount() == 0
                        || (constructor.getParameterCount() == 3
                        && constructor.getParameterTypes()[0] == int.class
                        && constructor.getParameterTypes()[1] == int.class
                        && constructor.getParameterTypes()[2] == int.class)) {
                    mutableBlockPosCtor = constructor;
                    makeAccessible(mutableBlockPosCtor);
                    break;
                }
            }
            for (Method method : allMethods(mutable)) {
                if (method.getName().equals("set") && method.getParameterCount() == 3) {
                    Class<?>[] types = method.getParameterTypes();
                    if (types[0] == int.class && types[1] == int.class && types[2] == int.class) {
                        mutableBlockPosSet = method;
                        makeAccessible(mutableBlockPosSet);
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any failure clears both mutable members, so MutablePosition falls back to immutable
            // positions.
            mutableBlockPosCtor = null;
            mutableBlockPosSet = null;
        }
    }

    /**
     * Returns a new immutable position on every call.
     */
    private static Object newBlockPos(int x, int y, int z) throws Exception {
        ensureBlockPositionClasses();
        return immutableBlockPosCtor.newInstance(x, y, z);
    }

    /**
     * Spawns count items of the given kind as item entities at one point, split into stacks of at
     * most 64. For example, 130 diamonds become stacks of 64, 64 and 2. Failures are reported,
     * never thrown, so finish continues.
     */
    private static void spawnStacks(Object world, String lootKind, long count, double x, double y, double z) {
        if (count <= 0) return;
        try {
            Object item = resolveItem(lootKind);
            if (item == null) return;

            Class<?> itemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
            Constructor<?> stackCtor = null;
            for (Constructor<?> constructor : itemStackClass.getConstructors()) {
                if (constructor.getParameterCount() == 2
                        && constructor.getParameterTypes()[1] == int.class
                        && constructor.getParameterTypes()[0].isAssignableFrom(item.getClass())) {
                    stackCtor = constructor;
                    break;
                }
            }
            if (stackCtor == null) throw new NoSuchMethodException("ItemStack(ItemLike, int)");

            Class<?> itemEntityClass = Class.forName("net.minecraft.world.entity.item.ItemEntity");
            Constructor<?> itemEntityCtor = null;
            for (Constructor<?> constructor : itemEntityClass.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == 5
                        && types[1] == double.class
                        && types[2] == double.class
                        && types[3] == double.class
                        && types[4].isAssignableFrom(itemStackClass)
                        && types[0].isAssignableFrom(world.getClass())) {
                    itemEntityCtor = constructor;
                    break;
                }
            }
            if (itemEntityCtor == null) {
                throw new NoSuchMethodException("ItemEntity(Level, double, double, double, ItemStack)");
            }

            WorldAccess access = worldAccess(world);
            if (access.addFreshEntity == null) throw new NoSuchMethodException("ServerLevel.addFreshEntity");
            // Each pass creates one stack and one entity, then subtracts what it spawned until
            // nothing remains.
            while (count > 0) {
                int amount = (int) Math.min(64, count);
                Object stack = stackCtor.newInstance(item, amount);
                Object entity = itemEntityCtor.newInstance(world, x, y, z, stack);
                Method setPickUpDelay = findCompatibleMethodByName(
                        entity.getClass(), "setPickUpDelay", int.class);
                // Sets a 10-tick pickup delay when the entity supports one.
                if (setPickUpDelay != null) setPickUpDelay.invoke(entity, 10);
                access.addFreshEntity.invoke(world, entity);
                count -= amount;
            }
        } catch (Throwable error) {
            reportRuntimeError("spawn loot " + lootKind, error);
        }
    }

    /**
     * Maps a loot kind to its item. An unknown kind returns null, and spawnStacks then spawns
     * nothing.
     */
    private static Object resolveItem(String lootKind) throws Exception {
        return switch (lootKind) {
            case "diamond" -> Class.forName("net.minecraft.world.item.Items")
                    .getField("DIAMOND").get(null);
            case "diamond_block" -> blockAsItem("DIAMOND_BLOCK");
            case "ancient_debris" -> blockAsItem("ANCIENT_DEBRIS");
            case "obsidian" -> blockAsItem("OBSIDIAN");
            default -> null;
        };
    }

    /**
     * Reads a Blocks field and returns that block's item form.
     */
    private static Object blockAsItem(String fieldName) throws Exception {
        Object block = Class.forName("net.minecraft.world.level.block.Blocks")
                .getField(fieldName)
                .get(null);
        return invokeFirstNoArgsStrict(block, "asItem");
    }

    /**
     * Sends a tellraw message to the job's source with the collected count and the pickup
     * coordinates in bold green. If the command result is 0, the same text goes out as a plain
     * chat message.
     */
    private static void sendGreenCollectionCoordinates(
            Object source,
            int x,
            int y,
            int z,
            long resourcesFound
    ) {
        String json = "[{\"text\":\"Recursos recuperados: " + resourcesFound
                + ". Punto de recogida: \",\"color\":\"white\"},"
                + "{\"text\":\"X " + x + ", Y " + y + ", Z " + z
                + "\",\"color\":\"green\",\"bold\":true}]";
        int commandResult = runServerCommand(elevateSource(source), "tellraw @s " + json);
        if (commandResult == 0) {
            sendMessage(source, "Recursos recuperados: " + resourcesFound
                    + ". Punto de recogida: X " + x + ", Y " + y + ", Z " + z + ".");
        }
    }

    /**
     * Gets the player's command source, trying createCommandSourceStack and then getCommandSource.
     * The result is null if neither resolves.
     */
    private static Object commandSourceFromPlayer(Object player) {
        return invokeFirstNoArgs(player, "createCommandSourceStack", "getCommandSource");
    }

    /**
     * Returns a copy of source at permission level 4 with output suppressed, when those methods
     * exist. Each step falls back to the previous object, so an unsupported source is returned
     * unchanged.
     */
    private static Object elevateSource(Object source) {
        if (source == null) return null;
        Object result = invokeCompatible(source, "withPermission", 4);
        if (result == null) result = invokeCompatible(source, "withPermissionLevel", 4);
        if (result == null) result = source;
        Object silent = invokeFirstNoArgs(result, "withSuppressedOutput", "withSilent");
        return silent != null ? silent : result;
    }

    /**
     * Runs a command through the server's command manager, trying the method names in order. It
     * returns the numeric result, 1 for a non-numeric result, and 0 when there is no server or
     * source, no matching method, or an error.
     */
    private static int runServerCommand(Object source, String command) {
        if (currentServer == null || source == null) return 0;
        try {
            Object commands = invokeFirstNoArgsStrict(currentServer, "getCommands");
            for (String methodName : List.of("performPrefixedCommand", "performCommand", "execute")) {
                Method method = findMethodForArguments(commands.getClass(), methodName, source, command);
                if (method == null) continue;
                Object result = method.invoke(commands, source, command);
                return result instanceof Number number ? number.intValue() : 1;
            }
            return 0;
        } catch (Throwable error) {
            reportRuntimeError("command " + command, error);
            return 0;
        }
    }

    /**
     * Delivers text to the player behind a source when one can be found, otherwise to the object
     * itself. It tries a one-argument send, then a two-argument one with false. It falls back to
     * standard output when nothing can deliver the text or when delivery throws.
     */
    private static void sendMessage(Object sourceOrPlayer, String text) {
        if (sourceOrPlayer == null) {
            System.out.println("[VoidPerimeterTNT] " + text);
            return;
        }
        try {
            Object player = findPlayer(sourceOrPlayer);
            Object receiver = player == null ? sourceOrPlayer : player;
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            Object component = componentClass.getMethod("literal", String.class).invoke(null, text);

            Method sendSystemMessage = findMethodForArguments(receiver.getClass(), "sendSystemMessage", component);
            if (sendSystemMessage == null) sendSystemMessage = findMethodForArguments(receiver.getClass(), "sendMessage", component);
            if (sendSystemMessage != null) {
                sendSystemMessage.invoke(receiver, component);
                return;
            }

            Method sendOverlay = findMethodForArguments(receiver.getClass(), "sendSystemMessage", component, false);
            if (sendOverlay == null) sendOverlay = findMethodForArguments(receiver.getClass(), "sendMessage", component, false);
            if (sendOverlay != null) {
                sendOverlay.invoke(receiver, component, false);
                return;
            }
        } catch (Throwable ignored) {
            // Chat delivery must not interrupt mining operations.
        }
        System.out.println("[VoidPerimeterTNT] " + text);
    }

    /**
     * Asks the source for its player, trying getPlayerOrException and then getPlayer. It returns
     * null for sources without a player.
     */
    private static Object findPlayer(Object source) {
        if (source == null) return null;
        for (String methodName : List.of("getPlayerOrException", "getPlayer")) {
            try {
                Object player = invokeFirstNoArgsStrict(source, methodName);
                if (player != null) return player;
            } catch (Throwable ignored) {
                // Try the next source implementation.
            }
        }
        return null;
    }

    /**
     * Key for per-owner state: the player's UUID text, else the player's name text, else "source:"
     * plus the source's identity hash.
     */
    private static String ownerKey(Object player, Object source) {
        if (player != null) {
            Object uuid = invokeFirstNoArgs(player, "getUUID", "getUuid");
            if (uuid != null) return uuid.toString();
            Object name = invokeFirstNoArgs(player, "getName");
            if (name != null) return name.toString();
        }
        return "source:" + System.identityHashCode(source);
    }

    /**
     * Returns every InteractionHand constant, so callers cover both hands.
     */
    private static Object[] interactionHands() throws Exception {
        return loadFirstClass("net.minecraft.world.InteractionHand").getEnumConstants();
    }

    /**
     * Compares the stack's item with the given item by reference.
     */
    private static boolean isStackItem(Object stack, Object item) {
        return stack != null && item != null && invokeFirstNoArgs(stack, "getItem") == item;
    }

    /**
     * A missing or non-numeric count is read as 0.
     */
    private static int stackCount(Object stack) {
        Object value = invokeFirstNoArgs(stack, "getCount");
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Reduces the stack in place by amount. It throws when no compatible shrink method exists.
     */
    private static void shrinkStack(Object stack, int amount) throws Exception {
        Method shrink = findMethodForArguments(stack.getClass(), "shrink", amount);
        if (shrink == null) throw new NoSuchMethodException("ItemStack.shrink");
        shrink.invoke(stack, amount);
    }

    /**
     * Uses the first public two-parameter ItemStack constructor whose first parameter accepts the
     * item and whose second is an int.
     */
    private static Object createItemStack(Object item, int count) throws Exception {
        Class<?> itemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
        for (Constructor<?> constructor : itemStackClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 2 && types[1] == int.class && types[0].isAssignableFrom(item.getClass())) {
                return constructor.newInstance(item, count);
            }
        }
        throw new NoSuchMethodException("ItemStack(ItemLike, int)");
    }

    /**
     * Reads the player's instabuild ability flag. Any failure reads as false.
     */
    private static boolean isCreative(Object player) {
        try {
            Object abilities = invokeFirstNoArgsStrict(player, "getAbilities");
            Field instabuild = findField(abilities.getClass(), "instabuild");
            return instabuild.getBoolean(abilities);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tests against ServerLevel when that class loads. Otherwise it checks whether the class name
     * contains "ServerLevel".
     */
    private static boolean isServerWorld(Object world) {
        if (world == null) return false;
        try {
            Class<?> serverLevel = Class.forName("net.minecraft.server.level.ServerLevel");
            return serverLevel.isInstance(world);
        } catch (Throwable ignored) {
            return world.getClass().getName().contains("ServerLevel");
        }
    }

    /**
     * Resolves a named InteractionResult value. It tries public or declared static fields for the
     * name, its upper-case form and then PASS. Next it tries enum constants, and for SUCCESS only,
     * static success or sidedSuccess factories. It throws when nothing resolves.
     */
    private static Object interactionResult(String name) {
        try {
            Class<?> resultClass = loadFirstClass("net.minecraft.world.InteractionResult");
            // The PASS candidate means a missing FAIL or SUCCESS field resolves to PASS before the
            // enum and factory fallbacks are reached.
            for (String candidate : List.of(name, name.toUpperCase(Locale.ROOT), "PASS")) {
                try {
                    Field field;
                    try {
                        field = resultClass.getField(candidate);
                    } catch (NoSuchFieldException ignored) {
                        field = resultClass.getDeclaredField(candidate);
                        makeAccessible(field);
                    }
                    if (!Modifier.isStatic(field.getModifiers())) continue;
                    Object value = field.get(null);
                    if (value != null && resultClass.isInstance(value)) return value;
                } catch (Throwable ignored) {
                    // Try the next field name.
                }
            }

            Object[] constants = resultClass.getEnumConstants();
            if (constants != null) {
                for (Object constant : constants) {
                    if (((Enum<?>) constant).name().equals(name)) return constant;
                }
                for (Object constant : constants) {
                    if (((Enum<?>) constant).name().equals("PASS")) return constant;
                }
            }
            if (name.equals("SUCCESS")) {
                for (String methodName : List.of("success", "sidedSuccess")) {
                    try {
                        Method method = resultClass.getMethod(methodName, boolean.class);
                        if (Modifier.isStatic(method.getModifiers())) {
                            Object value = method.invoke(null, true);
                            if (value != null && resultClass.isInstance(value)) return value;
                        }
                    } catch (Throwable ignored) {
                        // Unsupported convenience method.
                    }
                }
            }
        } catch (Throwable error) {
            reportRuntimeError("interaction result", error);
        }
        throw new IllegalStateException("Could not resolve Minecraft InteractionResult." + name);
    }

    /**
     * Reads a coordinate through its getter. When the getter yields no number, it reads the named
     * field instead.
     */
    private static int blockPosCoordinate(Object blockPos, String methodName, String fieldName) throws Exception {
        Object value = invokeFirstNoArgs(blockPos, methodName);
        if (value instanceof Number number) return number.intValue();
        Field field = findField(blockPos.getClass(), fieldName);
        return ((Number) field.get(blockPos)).intValue();
    }

    /**
     * Width, height and depth are computed in long, and the product is checked for overflow. For
     * example, min (0,0,0) and max (9,9,4) give 10 × 10 × 5 = 500. An overflowing product returns
     * Long.MAX_VALUE.
     */
    private static long volumeInclusive(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        try {
            long width = (long) maxX - minX + 1;
            long height = (long) maxY - minY + 1;
            long depth = (long) maxZ - minZ + 1;
            return Math.multiplyExact(Math.multiplyExact(width, height), depth);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Extracts the first "namespace:path" token from lower-cased text, so "Block{minecraft:stone}"
     * becomes "minecraft:stone". Text without such a token is returned lower-cased in full. Null
     * maps to air.
     */
    private static String normalizeRegistryString(String text) {
        if (text == null) return "minecraft:air";
        String lower = text.toLowerCase(Locale.ROOT);
        Matcher matcher = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+").matcher(lower);
        return matcher.find() ? matcher.group() : lower;
    }

    /**
     * Returns the first class name that loads. When none does, it rethrows the last lookup error.
     */
    private static Class<?> loadFirstClass(String... names) throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException error) {
                last = error;
            }
        }
        throw last == null ? new ClassNotFoundException() : last;
    }

    /**
     * Tries each name and returns the result of the first one whose call does not throw, even when
     * that result is null. It returns null when every name fails or target is null.
     */
    private static Object invokeFirstNoArgs(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                return invokeFirstNoArgsStrict(target, name);
            } catch (Throwable ignored) {
                // Try the next API name.
            }
        }
        return null;
    }

    /**
     * Calls the first zero-parameter method with this name in allMethods order. It throws when no
     * such method exists.
     */
    private static Object invokeFirstNoArgsStrict(Object target, String name) throws Exception {
        Method method = findMethod(target.getClass(), name, 0);
        return method.invoke(target);
    }

    /**
     * Calls a one-argument method chosen by argument compatibility. Missing methods and thrown
     * errors both come back as null, the same as a method that returns null.
     */
    private static Object invokeCompatible(Object target, String name, Object argument) {
        if (target == null) return null;
        try {
            Method method = findMethodForArguments(target.getClass(), name, argument);
            return method == null ? null : method.invoke(target, argument);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Like invokeCompatible, but a missing method or a failed call throws.
     */
    private static Object invokeOneArg(Object target, String name, Object argument) throws Exception {
        Method method = findMethodForArguments(target.getClass(), name, argument);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        return method.invoke(target, argument);
    }

    /**
     * Finds the first method with this name and parameter count in allMethods order, makes it
     * accessible and returns it. It throws when none exists.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount)
            throws NoSuchMethodException {
        for (Method method : allMethods(type)) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                makeAccessible(method);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameterCount);
    }

    private static Method findMethodQuiet(Class<?> type, String name, int parameterCount) {
        try {
            return findMethod(type, name, parameterCount);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first one-parameter method with this name whose boxed parameter type accepts the
     * boxed argumentType.
     */
    private static Method findCompatibleMethodByName(Class<?> type, String name, Class<?> argumentType) {
        for (Method method : allMethods(type)) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
            Class<?> parameter = wrap(method.getParameterTypes()[0]);
            if (parameter.isAssignableFrom(wrap(argumentType))) {
                makeAccessible(method);
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the first method with this name and arity whose boxed parameters accept the boxed
     * runtime argument classes. A null argument matches any parameter. For example, an Integer
     * argument matches an int parameter.
     */
    private static Method findMethodForArguments(Class<?> type, String name, Object... arguments) {
        for (Method method : allMethods(type)) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameters.length; i++) {
                Object argument = arguments[i];
                if (argument == null) continue;
                if (!wrap(parameters[i]).isAssignableFrom(wrap(argument.getClass()))) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                makeAccessible(method);
                return method;
            }
        }
        return null;
    }

    /**
     * Collects declared methods, private ones included, from the class and each superclass,
     * subclass first, then adds public methods such as interface defaults. The key is the generic
     * signature, which includes the declaring class, so an override and the method it overrides
     * both appear, with the subclass version first.
     */
    private static List<Method> allMethods(Class<?> type) {
        LinkedHashMap<String, Method> methods = new LinkedHashMap<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                methods.putIfAbsent(method.toGenericString(), method);
            }
        }
        for (Method method : type.getMethods()) methods.putIfAbsent(method.toGenericString(), method);
        return new ArrayList<>(methods.values());
    }

    /**
     * Searches the class and its superclasses for a declared field with this name and makes it
     * accessible.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                makeAccessible(field);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Continue searching superclasses.
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Maps each primitive type to its wrapper so isAssignableFrom can compare primitive parameters
     * with boxed arguments.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Failures are ignored. A member that stays inaccessible fails later when it is invoked.
     */
    private static void makeAccessible(Method method) {
        try {
            method.setAccessible(true);
        } catch (Throwable ignored) {
            // Best effort; the member may already be accessible.
        }
    }

    private static void makeAccessible(Field field) {
        try {
            field.setAccessible(true);
        } catch (Throwable ignored) {
            // Best effort; the member may already be accessible.
        }
    }

    private static void makeAccessible(Constructor<?> constructor) {
        try {
            constructor.setAccessible(true);
        } catch (Throwable ignored) {
            // Best effort; the member may already be accessible.
        }
    }

    /**
     * Logs the deepest cause with its context, which unwraps reflection wrappers. The full stack
     * trace is printed only for the first error of the process.
     */
    private static void reportRuntimeError(String context, Throwable error) {
        Throwable actual = error;
        while (actual.getCause() != null && actual.getCause() != actual) actual = actual.getCause();
        System.err.println("[VoidPerimeterTNT " + VERSION + "] Error in " + context + ": "
                + actual.getClass().getSimpleName() + ": " + actual.getMessage());
        if (!runtimeErrorReported) {
            runtimeErrorReported = true;
            actual.printStackTrace(System.err);
        }
    }

    /**
     * Body of a command action. It may throw anything, because newCommandExecutor catches every
     * error.
     */
    @FunctionalInterface
    private interface CommandBody {
        int run(Object context) throws Throwable;
    }

    /**
     * Reflected world methods for one world class. Only getBlockState is required. The setBlock
     * overloads and addFreshEntity may be null, and their callers check that.
     */
    private static final class WorldAccess {
        final Method getBlockState;
        final Method setBlock4;
        final Method setBlock3;
        final Method addFreshEntity;

        WorldAccess(Class<?> worldClass) throws Exception {
            ensureBlockPositionClasses();
            Class<?> blockPosClass = immutableBlockPosCtor.getDeclaringClass();
            Method getState = null;
            Method setBlock4Method = null;
            Method setBlock3Method = null;
            Method addFresh = null;
            // The scan never breaks, so when several methods match a pattern, the last one in
            // allMethods order is kept.
            for (Method method : allMethods(worldClass)) {
                Class<?>[] parameters = method.getParameterTypes();
                if (method.getName().equals("getBlockState")
                        && parameters.length == 1
                        && parameters[0].isAssignableFrom(blockPosClass)) {
                    getState = method;
                } else if (method.getName().equals("setBlock")
                        && parameters.length == 4
                        && parameters[0].isAssignableFrom(blockPosClass)
                        && parameters[2] == int.class
                        && parameters[3] == int.class) {
                    setBlock4Method = method;
                } else if (method.getName().equals("setBlock")
                        && parameters.length == 3
                        && parameters[0].isAssignableFrom(blockPosClass)
                        && parameters[2] == int.class) {
                    setBlock3Method = method;
                } else if (method.getName().equals("addFreshEntity") && parameters.length == 1) {
                    addFresh = method;
                }
            }
            if (getState == null) throw new NoSuchMethodException(worldClass.getName() + ".getBlockState");
            makeAccessible(getState);
            if (setBlock4Method != null) makeAccessible(setBlock4Method);
            if (setBlock3Method != null) makeAccessible(setBlock3Method);
            if (addFresh != null) makeAccessible(addFresh);
            getBlockState = getState;
            setBlock4 = setBlock4Method;
            setBlock3 = setBlock3Method;
            addFreshEntity = addFresh;
        }
    }

    /**
     * Reusable block position for the scanning jobs. It holds one mutable position when the
     * mutable members resolved, and otherwise falls back to a new immutable position per call.
     */
    private static final class MutablePosition {
        private Object mutable;

        MutablePosition() {
            try {
                ensureBlockPositionClasses();
                if (mutableBlockPosCtor != null && mutableBlockPosSet != null) {
                    mutable = mutableBlockPosCtor.getParameterCount() == 0
                            ? mutableBlockPosCtor.newInstance()
                            : mutableBlockPosCtor.newInstance(0, 0, 0);
                }
            } catch (Throwable ignored) {
                mutable = null;
            }
        }

        /**
         * The returned object is shared and is overwritten by the next call, so callers must
         * finish with it before calling set again.
         */
        Object set(int x, int y, int z) throws Exception {
            if (mutable != null) {
                mutableBlockPosSet.invoke(mutable, x, y, z);
                return mutable;
            }
            return newBlockPos(x, y, z);
        }
    }

    /**
     * A single marked corner, with the world, player and source kept for later validation
     * messages.
     */
    private static final class Corner {
        final Object world;
        final Object owner;
        final Object source;
        final int x;
        final int y;
        final int z;

        Corner(Object world, Object owner, Object source, int x, int y, int z) {
            this.world = world;
            this.owner = owner;
            this.source = source;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * A finished box waiting for ignition, holding the normalized min and max bounds plus the two
     * original marker positions.
     */
    private static final class PendingSelection {
        final String ownerKey;
        final Object world;
        final Object owner;
        final Object source;
        final int minX;
        final int minY;
        final int minZ;
        final int maxX;
        final int maxY;
        final int maxZ;
        final long volume;
        final int corner1X;
        final int corner1Y;
        final int corner1Z;
        final int corner2X;
        final int corner2Y;
        final int corner2Z;

        PendingSelection(
                String ownerKey,
                Object world,
                Object owner,
                Object source,
                int minX,
                int minY,
                int minZ,
                int maxX,
                int maxY,
                int maxZ,
                long volume,
                int corner1X,
                int corner1Y,
                int corner1Z,
                int corner2X,
                int corner2Y,
                int corner2Z
        ) {
            this.ownerKey = ownerKey;
            this.world = world;
            this.owner = owner;
            this.source = source;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.volume = volume;
            this.corner1X = corner1X;
            this.corner1Y = corner1Y;
            this.corner1Z = corner1Z;
            this.corner2X = corner2X;
            this.corner2Y = corner2Y;
            this.corner2Z = corner2Z;
        }

        /**
         * Matches only the two marker blocks, not positions inside the box.
         */
        boolean containsCorner(int x, int y, int z) {
            return (x == corner1X && y == corner1Y && z == corner1Z)
                    || (x == corner2X && y == corner2Y && z == corner2Z);
        }

        /**
         * Copies the box into a new DeletionJob, which starts with a full fuse and its cursor at
         * the minimum corner.
         */
        DeletionJob createJob() {
            return new DeletionJob(
                    ownerKey, world, owner, source,
                    minX, minY, minZ, maxX, maxY, maxZ, volume,
                    corner1X, corner1Y, corner1Z,
                    corner2X, corner2Y, corner2Z
            );
        }
    }

    /**
     * One running box clearance. It counts down its fuse, then visits positions in z, x, y order
     * from the bottom layer up, clearing breakable non-air blocks and counting loot, until its
     * cursor passes maxY.
     */
    private static final class DeletionJob {
        final String ownerKey;
        final Object world;
        final Object owner;
        final Object source;
        final int minX;
        final int minY;
        final int minZ;
        final int maxX;
        final int maxY;
        final int maxZ;
        final long volume;
        final int corner1X;
        final int corner1Y;
        final int corner1Z;
        final int corner2X;
        final int corner2Y;
        final int corner2Z;
        /**
         * Each job has its own position object, so jobs processed in the same tick do not
         * overwrite each other's position.
         */
        final MutablePosition position = new MutablePosition();
        /**
         * Copied from FUSE_TICKS. processJobs lowers it to 0 before any scanning starts.
         */
        int fuse = FUSE_TICKS;
        /**
         * Cursor naming the next position to visit.
         */
        int x;
        int y;
        int z;
        /**
         * visited counts positions checked. removed counts blocks set to air, and finish reports
         * it against volume.
         */
        long visited;
        long removed;
        long diamonds;
        long diamondBlocks;
        long ancientDebris;
        long obsidian;
        /**
         * started guards the one-time entity kill. finished keeps finish from running twice.
         */
        boolean started;
        boolean finished;

        DeletionJob(
                String ownerKey,
                Object world,
                Object owner,
                Object source,
                int minX,
                int minY,
                int minZ,
                int maxX,
                int maxY,
                int maxZ,
                long volume,
                int corner1X,
                int corner1Y,
                int corner1Z,
                int corner2X,
                int corner2Y,
                int corner2Z
        ) {
            this.ownerKey = ownerKey;
            this.world = world;
            this.owner = owner;
            this.source = source;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.volume = volume;
            this.corner1X = corner1X;
            this.corner1Y = corner1Y;
            this.corner1Z = corner1Z;
            this.corner2X = corner2X;
            this.corner2Y = corner2Y;
            this.corner2Z = corner2Z;
            // Scanning begins at the minimum corner.
            this.x = minX;
            this.y = minY;
            this.z = minZ;
        }

        /**
         * Visits up to maximum positions, stopping early when the box is done, and returns how
         * many it visited. Air and unbreakable blocks still count against the budget.
         */
        int process(int maximum) throws Exception {
            int processed = 0;
            while (processed < maximum && !complete()) {
                int px = x;
                int py = y;
                int pz = z;
                // The cursor moves before the block is touched, so a position whose lookup throws
                // is skipped when processing resumes on the next tick.
                advance();
                visited++;
                processed++;

                Object position = this.position.set(px, py, pz);
                Object state = getBlockState(world, position);
                if (stateIsAir(state)) continue;
                String id = blockId(state);
                if (isUnbreakable(world, state, position, id)) continue;
                // Loot is counted before the block is cleared, while its id is still known.
                countDrop(this, id);
                setAirFast(world, position);
                removed++;
            }
            return processed;
        }

        /**
         * Steps z first, then x, then y. For a box from (0,0,0) to (1,0,1), the order is (0,0,0),
         * (0,0,1), (1,0,0), (1,0,1), after which y becomes 1 and the job is complete.
         */
        void advance() {
            z++;
            if (z <= maxZ) return;
            z = minZ;
            x++;
            if (x <= maxX) return;
            x = minX;
            y++;
        }

        /**
         * Done once the cursor's y has moved past the top layer.
         */
        boolean complete() {
            return y > maxY;
        }

        /**
         * Spawns the counted loot at the centre of the bottom layer and reports the removed count
         * and the pickup point to the job's source.
         */
        void finish() {
            if (finished) return;
            finished = true;
            // The arithmetic shift rounds toward negative infinity. For example, minX -5 and maxX
            // 2 give -3 >> 1 = -2.
            int centerX = (minX + maxX) >> 1;
            int dropY = minY;
            int centerZ = (minZ + maxZ) >> 1;
            double dropX = centerX + 0.5;
            double dropYCoordinate = dropY + 0.6;
            double dropZ = centerZ + 0.5;

            spawnStacks(world, "diamond", diamonds, dropX, dropYCoordinate, dropZ);
            spawnStacks(world, "diamond_block", diamondBlocks, dropX, dropYCoordinate, dropZ);
            spawnStacks(world, "ancient_debris", ancientDebris, dropX, dropYCoordinate, dropZ);
            spawnStacks(world, "obsidian", obsidian, dropX, dropYCoordinate, dropZ);

            // Total number of counted resources, reported in the coordinate message.
            long foundResources = diamonds + diamondBlocks + ancientDebris + obsidian;
            sendMessage(source, "Excavación terminada: " + removed
                    + " bloques eliminados de " + volume + ".");
            sendGreenCollectionCoordinates(
                    source, centerX, dropY, centerZ, foundResources);
        }
    }

    /**
     * A delayed sweep over the same box as a finished job. Once serverTick reaches startTick, it
     * clears any block that still carries fluid, without counting anything.
     */
    private static final class LiquidCleanupJob {
        final String ownerKey;
        final Object world;
        final int minX;
        final int minY;
        final int minZ;
        final int maxX;
        final int maxY;
        final int maxZ;
        final long startTick;
        final MutablePosition position = new MutablePosition();
        int x;
        int y;
        int z;

        LiquidCleanupJob(DeletionJob job, long startTick) {
            ownerKey = job.ownerKey;
            world = job.world;
            minX = job.minX;
            minY = job.minY;
            minZ = job.minZ;
            maxX = job.maxX;
            maxY = job.maxY;
            maxZ = job.maxZ;
            this.startTick = startTick;
            this.x = minX;
            this.y = minY;
            this.z = minZ;
        }

        /**
         * Visits up to maximum positions and returns how many it visited. Only blocks that report
         * a fluid are set to air.
         */
        int process(int maximum) throws Exception {
            int processed = 0;
            while (processed < maximum && !complete()) {
                int px = x;
                int py = y;
                int pz = z;
                advance();
                processed++;
                Object position = this.position.set(px, py, pz);
                Object state = getBlockState(world, position);
                if (stateHasFluid(state)) setAirFast(world, position);
            }
            return processed;
        }

        /**
         * Uses the same z, x, y order as DeletionJob.advance.
         */
        void advance() {
            z++;
            if (z <= maxZ) return;
            z = minZ;
            x++;
            if (x <= maxX) return;
            x = minX;
            y++;
        }

        /**
         * Done once the cursor's y has moved past the top layer.
         */
        boolean complete() {
            return y > maxY;
        }
    }
}
