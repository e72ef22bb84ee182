package com.obrotor.voidperimetertnt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** Each test starts the stand-in server, with the mod loaded anew, and types lines at its console. */
final class VoidPerimeterTntModTest {
    /**
     * Lays a stone floor at y 60, gives two void TNT and places one on each of two opposite floor
     * corners, so they stand at (0, 61, 0) and (4, 61, 4). As the status test shows, this readies
     * a 5 × 1 × 5 = 25 block box.
     */
    private static final String PERIMETER = """
            /fill 0 60 0 4 60 4 minecraft:stone
            /voidtnt give 2
            use 0 60 0 up
            use 4 60 4 up
            """;
    /**
     * Lights the ready perimeter by using flint and steel on the first corner's TNT.
     */
    private static final String LIT = PERIMETER + """
            /give @s minecraft:flint_and_steel
            use 0 61 0 up
            """;

    /**
     * The parent is the platform loader rather than the test's own, so this loader defines the
     * mod, the stubs and Gson again from those two locations. Main must be found in one of them.
     */
    private static URLClassLoader freshServer() {
        URL host = VoidPerimeterTntMod.class.getProtectionDomain().getCodeSource().getLocation();
        URL gson = Gson.class.getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[]{host, gson}, ClassLoader.getPlatformClassLoader());
    }

    /**
     * Main is called reflectively, so anything it throws reaches the caller wrapped in
     * InvocationTargetException.
     */
    private static String run(String lines) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (URLClassLoader loader = freshServer()) {
            System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            loader.loadClass("net.minecraft.server.Main").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[0]);
        } finally {
            // Restored in finally so that a failing run still leaves JUnit's own streams in place
            // for later tests.
            System.setOut(out);
            System.setIn(in);
        }
        // Decoded as UTF-8, the charset the PrintStream wrote, so accented words and symbols such
        // as × and ↔ compare exactly.
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static void assertPrinted(String output, String... expected) {
        // Each expected text only has to appear somewhere, in any order, and a miss shows the
        // whole output.
        for (String line : expected) assertTrue(output.contains(line), "missing '" + line + "' in:\n" + output);
    }

    @Test
    void loadRegistersTheItemAndBothCommands() throws Exception {
        String output = run("""
                /give @s voidperimetertnt:void_tnt 2
                hands
                /voidtnt status
                /tntvacio estado
                """);
        assertPrinted(output, "Registered item voidperimetertnt:void_tnt",
                "Registered /voidtnt and /tntvacio commands.", "loaded for Minecraft 26.2",
                "main hand: 2 voidperimetertnt:void_tnt");
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // exact number of occurrences: two, one for /voidtnt status and one for /tntvacio estado.
        assertEquals(2, output.split("Primera esquina: ninguna", -1).length - 1, output);
    }

    @Test
    void aFailedInitializationEndsInTheModsError() throws Exception {
        // Calls loadMods twice in the same loader. The first call succeeds and the second must
        // fail, its IllegalStateException wrapped by reflection and unwrapped with getCause.
        try (URLClassLoader loader = freshServer()) {
            Method loadMods = loader.loadClass("net.fabricmc.loader.EntrypointLoader").getMethod("loadMods");
            loadMods.invoke(null);
            Throwable error = assertThrows(InvocationTargetException.class, () -> loadMods.invoke(null)).getCause();
            assertEquals(IllegalStateException.class, error.getClass());
            assertEquals("VoidPerimeterTNT could not initialize for Minecraft 26.2.", error.getMessage());
        }
    }

    @Test
    void giveHandsVoidTntToThePlayer() throws Exception {
        // The 3 given plus 1 from dar without a count stack into one main-hand stack of 4.
        String output = run("/voidtnt give 3\n/tntvacio dar\nhands\n");
        assertPrinted(output, "[Steve] Recibiste 3 TNT de Perímetro VOID.", "[Steve] Recibiste 1 TNT",
                "main hand: 4 voidperimetertnt:void_tnt");
    }

    @Test
    void giveRefusesBadAmountsAndFullHands() throws Exception {
        // The 65 is refused as a failed command. Stone and diamond then fill the main and off
        // hands, so giving one void TNT finds no hand.
        String output = run("""
                /tntvacio dar 65
                /give @s minecraft:stone
                /give @s minecraft:diamond
                /voidtnt give 1
                hands
                """);
        assertPrinted(output, "Command failed: tntvacio dar 65", "[Steve] No se pudo entregar la TNT de Perímetro VOID.",
                "main hand: 1 minecraft:stone, off hand: 1 minecraft:diamond");
        assertFalse(output.contains("Recibiste"), output);
    }

    @Test
    void convertTurnsHeldTntIntoVoidTnt() throws Exception {
        String output = run("/give @s minecraft:tnt 5\n/voidtnt convert\nhands\n/tntvacio convertir\n");
        assertPrinted(output, "[Steve] Convertidas 5 TNT en TNT de Perímetro VOID.",
                "main hand: 5 voidperimetertnt:void_tnt",
                "[Steve] Sostén TNT normal en la mano principal o secundaria.");
    }

    @Test
    void theConsoleCannotGiveOrConvert() throws Exception {
        // The test expects lines typed without a slash to run from the console, and each command
        // refuses it once, so two refusals in all.
        String output = run("voidtnt give 2\ntntvacio convertir\n");
        assertEquals(2, output.split("\\[Server] Este comando solo puede usarlo un jugador.", -1).length - 1, output);
    }

    @Test
    void statusShowsCornersExcavationsAndLimit() throws Exception {
        String output = run(PERIMETER + "/voidtnt status\nvoidtnt limit 0\n/voidtnt estado\n");
        assertPrinted(output, "[Steve] Primera esquina: ninguna | perímetro listo: sí (0, 61, 0 ↔ 4, 61, 4)"
                        + " | excavaciones: 0 | límite: 50000000",
                "| límite: ilimitado");
    }

    @Test
    void cancelDropsTheSelectionAndTheExcavation() throws Exception {
        // After cancel, ticking 70 times, past the 60 ticks of the 3-second start, must still
        // finish no excavation.
        String output = run(LIT + "/voidtnt status\n/voidtnt cancel\n/voidtnt status\ntick 70\nblocks 0 60 0 4 60 4\n");
        assertPrinted(output, "excavaciones: 1", "[Steve] Selección y excavaciones de VoidPerimeterTNT canceladas.",
                "excavaciones: 0", "{minecraft:stone=25}");
        assertFalse(output.contains("Excavación terminada"), output);
    }

    @Test
    void limitSetsTheLargestVolume() throws Exception {
        // op Steve from the console lets Steve set 24 and then 0, while -1 is refused. Alex is
        // refused, yet still sees the unlimited limit that Steve set.
        String output = run("op Steve\n/voidtnt limit 24\n/tntvacio limite 0\n/voidtnt limit -1\n"
                + "player Alex\n/voidtnt limit 5\n/voidtnt status\n");
        assertPrinted(output, "[Steve] Nuevo límite por perímetro: 24 bloques.",
                "[Steve] Límite desactivado: volumen ilimitado.", "Command failed: voidtnt limit -1",
                "[Alex] Command failed: voidtnt limit 5", "[Alex] Primera esquina: ninguna | perímetro listo: no"
                        + " | excavaciones: 0 | límite: ilimitado");
    }

    @Test
    void twoVoidTntMarkThePerimeter() throws Exception {
        // Placing both TNT empties the hand. The portal particle appears at the first corner's
        // centre, 0.5 across and 0.8 above the block's base.
        String output = run(PERIMETER + "hands\nblocks 0 61 0 4 61 4\n");
        assertPrinted(output, "[Steve] Primera esquina marcada en X 0, Y 61, Z 0.",
                "[Steve] Perímetro preparado: 5 × 1 × 5 = 25 bloques.", "main hand: empty",
                "{minecraft:tnt=2}", "particle minecraft:portal 0.5 61.8 0.5");
    }

    @Test
    void markingFollowsPlacementLimitAndCornerRules() throws Exception {
        // Nine void TNT are given. After the refused, cancelled and repeated placements, the test
        // expects four still in hand and three TNT above the 25 stone.
        String output = run("""
                /fill 0 60 0 4 60 4 minecraft:stone
                /setblock 2 61 2 minecraft:short_grass
                /voidtnt give 9
                use 0 59 0 up
                voidtnt limit 24
                use 0 60 0 up
                use 4 60 4 up
                /setblock 0 61 0 minecraft:air
                use 0 60 0 up
                /setblock 0 61 0 minecraft:air
                use 0 60 0 up
                voidtnt limit 0
                use 2 60 2 up
                use 1 60 1 up
                blocks 0 60 0 4 61 4
                /gamemode creative
                /voidtnt cancel
                use 3 60 3 up
                hands
                """);
        assertPrinted(output, "FAIL\n", "El volumen es de 25 bloques y supera el límite de 24.",
                "[Steve] La segunda TNT debe estar en la esquina opuesta.",
                "[Steve] Perímetro preparado: 3 × 1 × 3 = 9 bloques.",
                "[Steve] Ya tienes un perímetro listo.", "main hand: 4 voidperimetertnt:void_tnt");
        assertTrue(output.contains("{minecraft:stone=25, minecraft:tnt=3}"), output);
    }

    @Test
    void flintAndSteelLightsTheOwnersPerimeter() throws Exception {
        // No tick runs, yet the corner TNT are already gone. The flint and steel is worn by 1 of
        // 64, and the priming sound plays at the second corner.
        String output = run(LIT + "blocks 0 61 0 4 61 4\nhands\n");
        assertPrinted(output, "[Steve] Mechero detectado. Excavación iniciada; comienza en 3 segundos.", "only air",
                "main hand: 1 minecraft:flint_and_steel (worn 1 of 64)",
                "playsound minecraft:entity.tnt.primed master @a 4 61 4 1 1");
    }

    @Test
    void ignitionIsRefusedOffTheOwnersReadyCorners() throws Exception {
        // Alex uses Steve's TNT, then plain stone, then lights a lone corner of his own. Steve
        // lights after one of his TNT was removed. None of these may start an excavation.
        String output = run(PERIMETER + """
                player Alex
                /give @s minecraft:flint_and_steel
                use 4 61 4 up
                use 2 60 2 up
                /voidtnt give 1
                use 0 70 0 up off
                use 0 71 0 up
                player Steve
                /give @s minecraft:flint_and_steel
                /setblock 4 61 4 minecraft:air
                use 0 61 0 up
                """);
        assertPrinted(output, "[Alex] Esta TNT pertenece a otro perímetro.", "PASS\n",
                "[Alex] Falta la segunda esquina.", "[Steve] Selección cancelada: falta una de las dos TNT.");
        assertFalse(output.contains("Mechero detectado"), output);
    }

    @Test
    void excavationEmptiesTheBoxAndDropsTheLoot() throws Exception {
        // The box runs from the TNT at (0, 60, 0) to the one at (4, 62, 4): 5 × 3 × 5 = 75 blocks.
        // Lighting clears both corners, so 72 removed of 75 leaves only the bedrock. The loot is
        // two diamonds and one obsidian, and only the pig inside the box is removed.
        String output = run("""
                /fill 0 60 0 4 62 4 minecraft:stone
                /setblock 1 60 1 minecraft:diamond_ore
                /setblock 3 61 3 minecraft:deepslate_diamond_ore
                /setblock 2 62 2 minecraft:obsidian
                /setblock 0 61 4 minecraft:bedrock
                /setblock 0 60 0 minecraft:air
                /setblock 4 62 4 minecraft:air
                /summon minecraft:pig 2.5 61 2.5
                /summon minecraft:pig 8 61 2.5
                /voidtnt give 2
                use 0 61 0 down
                use 4 61 4 up
                /give @s minecraft:flint_and_steel
                use 0 60 0 up
                tick 59
                blocks 0 60 0 4 62 4
                tick 2
                blocks 0 60 0 4 62 4
                entities
                /setblock 1 61 1 minecraft:water
                tick 20
                blocks 0 60 0 4 62 4
                /setblock 1 61 1 minecraft:water
                tick 40
                blocks 0 60 0 4 62 4
                """);
        assertPrinted(output, "{minecraft:bedrock=1, minecraft:deepslate_diamond_ore=1, minecraft:diamond_ore=1,"
                        + " minecraft:obsidian=1, minecraft:stone=69}\n",
                "[Steve] Excavación terminada: 72 bloques eliminados de 75.",
                "[Steve] <white>Recursos recuperados: 3. Punto de recogida: </white><green>X 2, Y 60, Z 2</green>",
                "minecraft:pig at 8.0 61.0 2.5\nminecraft:item at 2.5 60.6 2.5: 2 minecraft:diamond\n"
                        + "minecraft:item at 2.5 60.6 2.5: 1 minecraft:obsidian\n{minecraft:bedrock=1}\n");
        // Both checks made after pouring water at 1 61 1 show only bedrock, so water placed in the
        // emptied box is cleared again within 20 and within 40 ticks.
        assertTrue(output.endsWith("{minecraft:bedrock=1}\n{minecraft:bedrock=1}\n"), output);
        assertFalse(output.contains("pig at 2.5"), output);
    }

    @Test
    void lootOverSixtyFourDropsInStacksOfSixtyFour() throws Exception {
        // The corner set to air leaves 100 - 1 = 99 diamond ore, which drop as a stack of 64 and
        // one of 35.
        String output = run("""
                /fill 0 60 0 9 60 9 minecraft:diamond_ore
                /setblock 0 60 0 minecraft:air
                /voidtnt give 2
                use 0 59 0 up
                use 9 60 9 up
                /give @s minecraft:flint_and_steel
                use 0 60 0 up
                tick 61
                entities
                """);
        assertPrinted(output, ": 64 minecraft:diamond\n", ": 35 minecraft:diamond\n");
    }

    @Test
    void noMoreThanFiftyThousandBlocksGoInOneTick() throws Exception {
        // The box is 50 × 21 × 50 = 52500 blocks, which is 2500 over the 50000 per tick, one 50 ×
        // 50 layer. The stone in the top layer, y 80, must survive the first working tick and be
        // gone one tick later.
        String output = run("""
                /voidtnt give 2
                use 0 59 0 up
                use 49 79 49 up
                /setblock 10 80 10 minecraft:stone
                /give @s minecraft:flint_and_steel
                use 0 60 0 up
                tick 61
                blocks 10 80 10 10 80 10
                tick
                blocks 10 80 10 10 80 10
                """);
        assertPrinted(output, "= 52500 bloques", "{minecraft:stone=1}\n[Steve] Excavación terminada: 1 bloques",
                "only air");
    }

    @Test
    void aCornerWhoseTntIsTakenAwayIsCancelled() throws Exception {
        // The test expects a removed corner TNT of a ready perimeter, and later the removed TNT of
        // a lone first corner, each to be noticed on the next tick.
        String output = run(PERIMETER + """
                /setblock 4 61 4 minecraft:air
                tick
                /voidtnt give 1
                use 2 60 2 up
                /setblock 2 61 2 minecraft:stone
                tick
                """);
        assertPrinted(output, "[Steve] Selección cancelada: una de las TNT fue retirada antes de encenderla.",
                "[Steve] Primera esquina cancelada porque la TNT fue retirada.");
    }
}
