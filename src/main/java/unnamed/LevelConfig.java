/*
 * Holds per-variant layout values in static fields. loadLevel fills them from one fixed table
 * picked by GameConfig.variant, so they match a variant only after loadLevel has run with that
 * variant set. No value is computed; every case assigns literals.
 */
package unnamed;

public class LevelConfig {
    /**
     * loadLevel does not assign tileScale or palette, so they keep these initial values; palette
     * holds five RGB colours.
     */
    public static int tileScale = 5;
    public static int[] palette = new int[]{0xFFFFFF, 0x2BFC2A, 0x4F4FFA, 0xBB38D7, 0xFF9632};

/**
 * Each field from here on is null or 0 until loadLevel runs for a variant it handles.
 */
public static int[] spawnPoint;
public static int[] boundsSize;
public static int gap;

/**
 * slopes is assigned only for variants 6, 7 and 8. After loading variants 2 to 5 it still holds
 * whatever an earlier call set, or null if none did.
 */
public static int[][] slopes;
public static int[] offsetA;
public static int[] offsetB;
/**
 * In every variant lanes has three entries whose second values step by 40, and the middle entry's
 * first value is 25 more than the outer two. Variant 2, for example, has 25, 50, 25 and 90, 130,
 * 170.
 */
public static int[][] lanes;

/**
 * Across all variants margin equals marginB and limitB is limitA plus 15, for example 185 and 200.
 */
public static int margin;
public static int limitA;
public static int marginB;
public static int limitB;
public static int sizeA;
public static int sizeB;
public static int heightA;
public static int limitC;
public static int limitD;
    
    /** Configure level-specific layout values for the current variant. */
    
    public static void loadLevel() {
        // Variants 2 and 3 share one set. Any variant not listed leaves every field as it was.
        switch (GameConfig.variant) {
            case 2:
            case 3:
                spawnPoint = new int[]{35, 0};
                boundsSize = new int[]{80, 182};
                offsetA = new int[]{0, 0};
                offsetB = new int[]{0, 0};
                lanes = new int[][]{{25, 90}, {50, 130}, {25, 170}};
                gap = 35;
                margin = 5;
                limitA = 185;
                marginB = 5;
                limitB = 200;
                sizeA = 80;
                sizeB = 174;
                heightA = 90;
                limitC = 194;
                limitD = 140;
                break;
            case 4:
                spawnPoint = new int[]{35, 0};
                boundsSize = new int[]{80, 172};
                offsetA = new int[]{0, 0};
                offsetB = new int[]{60, 1};
                lanes = new int[][]{{25, 100}, {50, 140}, {25, 180}};
                gap = 35;
                margin = 5;
                limitA = 197;
                marginB = 5;
                limitB = 212;
                sizeA = 80;
                sizeB = 186;
                heightA = 90;
                limitC = 206;
                limitD = 150;
                break;
            // This set matches variants 2 and 3 except for the boundsSize height (169) and the
            // lanes' first values (35, 60, 35).
            case 5:
                spawnPoint = new int[]{35, 0};
                boundsSize = new int[]{80, 169};
                offsetA = new int[]{0, 0};
                offsetB = new int[]{0, 0};
                lanes = new int[][]{{35, 90}, {60, 130}, {35, 170}};
                gap = 35;
                margin = 5;
                limitA = 185;
                marginB = 5;
                limitB = 200;
                sizeA = 80;
                sizeB = 174;
                heightA = 90;
                limitC = 194;
                limitD = 140;
                break;
            case 6:
                spawnPoint = new int[]{35, 0};
                boundsSize = new int[]{80, 262};
                slopes = new int[][]{{-30,135},{60,135},{80,138},{170,125}};
                offsetA = new int[]{0, 0};
                offsetB = new int[]{118, 1};
                lanes = new int[][]{{40, 160}, {65, 200}, {40, 240}};
                gap = 60;
                margin = 10;
                limitA = 295;
                marginB = 10;
                limitB = 310;
                sizeA = 10;
                sizeB = 262;
                heightA = 50;
                limitC = 267;
                limitD = 210;
                break;
            case 7:
                spawnPoint = new int[]{30, 0};
                boundsSize = new int[]{80, 180};
                slopes = new int[][]{{30,107},{300,107},{310,110},{170,97}};
                offsetA = new int[]{0, -20};
                offsetB = new int[]{90, 0};
                lanes = new int[][]{{65, 120}, {90, 160}, {65, 200}};
                gap = 40;
                margin = 5;
                limitA = 215;
                marginB = 5;
                limitB = 230;
                sizeA = 80;
                sizeB = 202;
                heightA = 87;
                limitC = 225;
                limitD = 160;
                break;
            case 8:
                spawnPoint = new int[]{45, 0};
                boundsSize = new int[]{80, 300};
                slopes = new int[][]{{-30,135},{60,135},{80,138},{170,135}};
                offsetA = new int[]{0, 0};
                offsetB = new int[]{117, -10};
                lanes = new int[][]{{80, 170}, {105, 210}, {80, 250}};
                gap = 90;
                margin = 30;
                limitA = 325;
                marginB = 30;
                limitB = 340;
                sizeA = 30;
                sizeB = 292;
                heightA = 70;
                limitC = 297;
                limitD = 210;
                break;
            default:
                break;
        }
    }
}
