/*
 * Runs a turn-based battle scene. load places up to three party roles on the right and the
 * monsters on the left using LevelConfig.lanes, and loads their sprites and the UI images; unload
 * releases them. Each frame handleInput, update and render act on the byte state, which selects
 * the phase: role command 1, role actions 2, enemy turn 3, victory 4, defeat 5, end check 6, paid
 * revive 7, paid finish 8 and free revive 9. State 6 sends the loop either to the enemy turn or
 * back to role commands. Roles and enemies share position arrays, pose arrays and the scrollX
 * camera offset, which movement code shifts and drawing adds. While billingPanel is set, update
 * reads its result if game.victory is false, and input and drawing go to it if game.victory is
 * true.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//战斗系统主屏幕
public final class BattleScreen implements Scene{
  /**
   * Both singletons are fetched when the screen is built. engine supplies input, ticks, logging
   * and music, and game holds the party, monsters, inventory and battle flags that this screen
   * reads and writes.
   */
  private GameEngine engine = GameEngine.getInstance();
  private GameManager game = GameManager.getInstance();
  /**
   * screenEffect is created in load only when game.hasEvent and game.canSave are both set. render
   * draws it only under those flags, and only when neither rain nor a flash covers the field.
   */
  private ParticleEffect screenEffect;
  /**
   * statusMenu exists only while the status action (subState 4) is open. It is created when that
   * action is chosen and dropped by updateRoleTurn once game.menuActive turns false.
   */
  private GameCanvas statusMenu;
  /**
   * billingPanel is non-null from the moment a popup is sent until update reads its result.
   * popupType records which popup, 7 or 8, it belongs to.
   */
  private SendListener billingPanel;
  /**
   * Phase selector read by handleInput, update and render. It starts at 1, so the first frame asks
   * the player for commands.
   */
  private byte state = 1;
  /**
   * Named copies of the phase values. The switches in this class test the literal numbers, so any
   * change to the numbering has to be made in both places.
   */
  private final byte stateRoleCommand = 1;
  private final byte stateRoleAction = 2;
  private final byte stateEnemyCommand = 3;
  private final byte stateVictory = 4;
  private final byte stateDefeat = 5;
  private final byte stateCheckEnd = 6;
  private final byte statePaidRevive = 7;
  private final byte statePaidFinish = 8;
  private final byte stateFreeRevive = 9;
  /**
   * As used here: 0 enemy target pick, 1 skill strip, 3 item grid, 4 status menu, 5 escape, 6 main
   * action strip, 8 item target role, 9 heal target role. Choosing 2 opens billing popup 7 and
   * returns straight to 6. It starts at 6 so the first frame shows the action strip.
   */
  private byte subState = 6;
  private final byte subStatePickEnemy = 0;
  private final byte subStateSkills = 1;
  private final byte subStateFinishNow = 2;
  private final byte subStateItems = 3;
  private final byte subStateStatus = 4;
  private final byte subStateEscape = 5;
  private final byte subStateActions = 6;
  private final byte subStateItemTarget = 8;
  private final byte subStateHealTarget = 9;
  /**
   * Escape succeeds when a roll of 0..99 is below this value. load sets 35 for loadMode 0 and 1
   * and 15 for loadMode 2 and 3; any other mode keeps 20.
   */
  private int escapeThreshold = 20;
  /**
   * Chance out of 100 that an enemy with skills casts instead of making a melee attack.
   */
  private int enemySkillChance = 20;
  private int roleCount;
  private int enemyCount;
  /**
   * Index into roles of the role being given commands in state 1 or acting in state 2. The code
   * that advances it skips fallen roles.
   */
  private int curRole;
  /**
   * Index into enemies for the enemy turn. It is reset to 0 at the end of each enemy round.
   */
  private int curEnemy;
  private int itemCount;
  /**
   * Camera offset added to sprite x positions when drawing. Role advances push it positive and
   * enemy advances push it negative, and the walks back home bring it toward 0 again.
   */
  private int scrollX;
  /**
   * Picks an entry of menuActions and menuLabels, and wraps at both ends.
   */
  private byte menuIndex;
  private byte skillIndex;
  /**
   * The enemy under the targeting arrow. It is reset to 0 after each confirmed attack.
   */
  private byte targetIndex;
  /**
   * The party member chosen for an item or a heal. It is set to curRole when the picker opens.
   */
  private byte targetRole;
  /**
   * Pixels moved per frame by walking sprites and by the camera. It is width / 24, so a 240-pixel
   * screen gives 10.
   */
  private int moveStep;
  private int itemSelect;
  private int popupType;
  /**
   * Holds at most three party members in battle order, which differs from party order (see
   * loadRoleImages).
   */
  private Actor[] roles;
  private AniSprite[] roleAnims;
  private AniSprite[][] roleSkillAnims;
  /**
   * Pose index per role, passed to that role's AniSprite. As used here, 5 is set for a fallen
   * role, 4 while it is hit, 1 while it walks in, 3 for the melee swing and 2 after it, 8 for item
   * use and 9 for casting. 6 and 7 are used on the victory screen, and a moving skill uses its
   * magicId as the pose.
   */
  private byte[] roleAnimState;
  /**
   * Current [x, y] per role on the unscrolled battlefield. Movement code changes it, and the saved
   * arrays restore it.
   */
  private int[][] rolePos;
  /**
   * Home x and y per role, saved before a role walks out; roleSavedX is also saved before a dodge
   * step. 0 means nothing is saved: the round-end restore runs only when both saved coordinates
   * are nonzero.
   */
  private int[] roleSavedX;
  private int[] roleSavedY;
  private BattleEnemy[] enemies;
  private AniSprite[] enemyAnims;
  private byte[] enemyAnimState;
  private int[][] enemyPos;
  /**
   * Home position per enemy. It is saved when a melee attack starts and restored at the enemy
   * round end; 0 means not saved.
   */
  private int[] enemySavedX;
  private int[] enemySavedY;
  /**
   * x of the first role slot, advanced during the escape run. The run ends once it reaches width +
   * 60.
   */
  private int firstRoleX;
  private AniSprite[] bgAnims;
  private AniSprite cursorAnim;
  private AniSprite menuAnim;
  private AniSprite turnMarker;
  private AniSprite charmAnim;
  private AniSprite winAnim;
  /**
   * Set while a full-screen skill (magicMode 2) has closed the wipe. render then draws a red
   * backdrop with letterbox bars instead of the field.
   */
  private boolean screenBlack;
  /**
   * Set by setMagic for magicMode 2. useMagic then moves wipeX left until it reaches 0, which
   * turns screenBlack on.
   */
  private boolean screenFading;
  /**
   * Decides what the end check tests. true means checkBattleEnd looks for living enemies next,
   * false means it looks for living roles. The flag is false from the hand-off to the enemy turn
   * until the roles get control back, and handleInput ignores most input during that time.
   */
  private boolean battleReady = true;
  /**
   * Refusal flags for the hint bar. A failed command clears one, and drawHintBar sets it again
   * after 21 frames.
   */
  private boolean innerPowerOk = true;
  private boolean levelOk = true;
  private boolean itemUsable = true;
  private boolean healTargetOk = true;
  private boolean targetAllowed = true;
  /**
   * Text of the top hint bar. drawHintBar rewrites it each frame in most states, and the escape
   * and victory code set it directly.
   */
  private String hintText = "";
  /**
   * menuLabels and menuActions run in parallel. Each menuActions value is both the subState opened
   * by that entry and the column of mainMenuImage drawn for it, so action 2 appears only when the
   * list includes it.
   */
  private String[] menuLabels;
  private byte[] menuActions;
  /**
   * Frames spent showing an escape message. After 11 frames the escape branch moves on and resets
   * it.
   */
  private int escapeTimer;
  private Image bgImage;
  private Image bgImage2;
  private Image[] roleImages;
  private Image nameImage;
  private Image panelBgLeft;
  private Image panelBgRight;
  private Image barBg;
  private Image barNumbers;
  private Image mainMenuImage;
  private Image[] roleSkillImages;
  private Image topBarImage;
  private Image barFrame;
  private Image barFrameSmall;
  private Image arrowImage;
  private Image numberDigits;
  private Image numberDigitsSkill;
  private Image numberDigitsRed;
  private Image numberDigitsBlue;
  private Image smallNumbers;
  private Image missImage;
  private Image scrollbarImage;
  private Image itemIcons;
  private Image returnButton;
  private Image viewButton;
  private Image rectBg;
  private Image handImage;
  private Image panelTile;
  private int barBgWidth;
  private int barBgHeight;
  /**
   * barNumbers holds 11 glyphs of equal width: ten digits, plus at index 10 the separator drawn
   * between the current and maximum values.
   */
  private int numWidth;
  private int numHeight;
  /**
   * Width of one cell of mainMenuImage, which holds six cells side by side. The skill strips use
   * the same cell width.
   */
  private int menuCellWidth;
  private int digitWidth;
  private int digitHeight;
  private int itemIconSize = 18;
  private int smallNumWidth = 6;
  private int smallNumHeight = 7;
  /**
   * Width of one tile of the item info panel, which is drawn three tiles wide, and its height of
   * four text lines plus 2 pixels. Both are set in loadMenuImages.
   */
  private int itemPanelWidth;
  private int itemPanelHeight;
  /**
   * The item grid images are loaded only when the item action is first chosen, and this flag makes
   * that happen once.
   */
  private boolean extraImagesPending = true;
  private boolean showWaterGrass = true;
  /**
   * Per role, the 37-pixel column of nameImage that shows the role's name, chosen by matching
   * nameA in loadRoleImages.
   */
  private int[] roleTypeIndex;
  /**
   * Number of entries in the role's skill strip: 5 for the first three known roles, 2 for the
   * other two, and 0 for a role that matches none.
   */
  private byte[] roleAnimCount;
  /**
   * Makes state 7 send the revive popup only once. It is cleared when the defeat or revive flow
   * restarts.
   */
  boolean popupShown;
  /**
   * Shake state. shakeMode picks the offset range, shakeTime counts the remaining frames, and
   * shakeX and shakeY hold this frame's translation so render can undo it.
   */
  private boolean shaking;
  private int shakeMode;
  private int shakeX;
  private int shakeY;
  private int shakeTime;
  /**
   * While rainOn is set, drawRain replaces the background with a black field of moving colored
   * streaks. Each snowflakes row holds x, y, length, speed and color.
   */
  private boolean rainOn;
  private int[][] snowflakes;
  private int[] snowColors = {8394276,5792172,8226407,574949};
  /**
   * Slot of the role named roleNames[0]. Its skill animations also draw enemy magic, and its
   * trapped flag marks enemy magic in progress.
   */
  int mainRoleIndex;
  private boolean flashing;
  /**
   * One entry per frame of a flash: 1 draws white and 0 draws black. After all 11 entries,
   * flashing turns off.
   */
  private int[] flashPattern = {1,0,1,0,1,1,0,0,0,0,0};
  private int flashIndex;
  private final int FLASH_DARK = 0;
  private final int FLASH_LIGHT = 1;
  /**
   * Hint bar scrolling. hintTick counts a 26-frame pause before long text starts moving, and
   * hintScroll is the text's x.
   */
  int hintTick;
  int hintCounter;
  int hintScroll;
  /**
   * Position and size of the item grid panel. load centers panelX and places panelY.
   */
  public int panelX;
  public int panelY;
  public int panelW = 146;
  public int panelH = 144;
  private int scrollThumbY;
  /**
   * Per-line scroll state for the item info panel, indexed by the line id passed to drawItemText
   * (0 to 3).
   */
  int arraySize = 4;
  int[] textScroll = new int[arraySize];
  int[] textScrollExtra = new int[arraySize];
  int[] textPause = new int[arraySize];
  /**
   * Frames since a moving skill began. Frame 0 starts rain and a flash, frames 1 to 10 wait, and
   * from frame 11 the role walks in. It goes back to 0 when the role is home again.
   */
  byte waitTicks;
  /**
   * magicMode is the column of roleSkillAnims used by the current skill (0 to 2), and magicPhase
   * is the animation index painted in that column.
   */
  int magicMode;
  int magicPhase;
  /**
   * Where the skill animation is drawn. For the roleNames[2] projectile it starts at the caster
   * and moves by moveStep in x and by magicSlopeStep in y each frame.
   */
  int magicTargetX;
  int magicTargetY;
  int magicSlopeStep;
  /**
   * Set for enemy magic, so that drawSkillEffects paints the animation on every role.
   */
  boolean attackAll;
  /**
   * Slide of the main and skill strips. slideOffset grows from 0 to menuCellWidth, and slideDir is
   * 0 when still, 1 after a move left and 2 after a move right.
   */
  int slideOffset;
  byte slideDir = 0;
  /**
   * A black rectangle that starts at wipeX and is wipeWidth wide. Both start at the screen width,
   * which keeps it off screen until a full-screen skill moves wipeX left.
   */
  private int wipeX;
  private int wipeWidth;
  /**
   * Victory text built by finishBattle. It is copied into resultLines and then dropped, so the
   * results are built once per screen instance.
   */
  Vector resultMessages = new Vector();
  String[] resultLines;
  /**
   * Page of resultLines shown on the victory screen.
   */
  byte resultPage;
  /**
   * Frame counter for the defeat sequence and for the delay before the paid revive popup.
   */
  private int timer;
  /**
   * Defeat screen state. winShown starts the closing bars, winStarted marks them full, winBarWidth
   * is each bar's width, and winColor is the text color brightening from black.
   */
  private boolean winShown;
  private boolean winStarted;
  private int winBarWidth;
  private int[] winColor = {0,0,0};
  
  public BattleScreen()
  {
  }
  
  /**
   * Sets up the layout and the combatant positions from the party, the monsters and loadMode,
   * loads all images, and starts the battle music. It must run before the first update, which
   * relies on the arrays built here.
   */
  public void load()
  {
    DrawUtil.clearCache();
    wipeX = wipeWidth = GameConfig.width;
    // Centers the 146-pixel item panel. The subtraction binds before the shift, so a 240-pixel
    // screen gives (240 - 146) >> 1 = 47.
    panelX = GameConfig.width - panelW >> 1;//战斗物品浮动栏x轴
    // Tall screens center the panel and lift it 20 pixels: a height of 320 gives ((320 - 144) >>
    // 1) - 20 = 68. Short screens start it one text line down.
    if(GameConfig.height > 208)
      panelY = (GameConfig.height - panelH >> 1) - 20;//战斗物品浮动栏y轴
    else
      panelY = GameConfig.lineHeight;//战斗物品浮动栏y轴
    
    switch(GameManager.loadMode)
    {
      case 0:
      case 1:
        escapeThreshold = 35;
        break;
        
      case 2:
      case 3:
        escapeThreshold = 15;
        break;
    }
    
    // Only activated games in loadMode 2 or 3 get action 2 in the strip, which opens the
    // instant-finish popup.
    switch(GameManager.loadMode)
    {
      case 0:
      case 1:
        menuActions = new byte[]{0, 1, 3, 4, 5};
        menuLabels = Names.menuLabelsNormal;
        break;
        
      case 2:
      case 3:
        if(game.activated)
        {
          menuActions = new byte[]{0, 1, 2, 3, 4, 5};
          menuLabels = Names.menuLabelsFull;
        }
        else
        {
          menuActions = new byte[]{0, 1, 3, 4, 5};
          menuLabels = Names.menuLabelsNormal;
        }
        break;
    }
    
    // At most three party members fight; later party members sit out.
    roleCount = GameManager.party.length;
    if(roleCount > 3)
      roleCount = 3;
    
    enemyCount = game.monsters.length;
    // Roles stand on the right, with the lane x values mirrored across the screen width, while
    // enemies use the lane x values directly. One combatant uses lane 1, and three use all three
    // lanes. Two use lanes 0 and 2, pulled 10 pixels toward each other in y, and two roles are
    // also moved 20 pixels left.
    if(roleCount != 0)
    {
      rolePos = new int[roleCount][2];
      switch(roleCount)
      {
        case 1:
          rolePos[0][0] = GameConfig.width - LevelConfig.lanes[1][0];
          rolePos[0][1] = LevelConfig.lanes[1][1];
          break;
          
        case 2:
          rolePos[0][0] = GameConfig.width - LevelConfig.lanes[0][0] - 20;
          rolePos[0][1] = LevelConfig.lanes[0][1] + 10;
          rolePos[1][0] = GameConfig.width - LevelConfig.lanes[2][0] - 20;
          rolePos[1][1] = LevelConfig.lanes[2][1] - 10;
          break;
          
        case 3:
          rolePos[0][0] = GameConfig.width - LevelConfig.lanes[0][0];
          rolePos[0][1] = LevelConfig.lanes[0][1];
          rolePos[1][0] = GameConfig.width - LevelConfig.lanes[1][0];
          rolePos[1][1] = LevelConfig.lanes[1][1];
          rolePos[2][0] = GameConfig.width - LevelConfig.lanes[2][0];
          rolePos[2][1] = LevelConfig.lanes[2][1];
          break;
      }
    }
    
    // The escape run starts from the first slot's x.
    firstRoleX= rolePos[0][0];
    if(enemyCount != 0)
    {
      enemyPos = new int[enemyCount][2];
      switch(enemyCount)
      {
        case 1:
          enemyPos[0][0] = LevelConfig.lanes[1][0];
          enemyPos[0][1] = LevelConfig.lanes[1][1];
          break;
          
        case 2:
          enemyPos[0][0] = LevelConfig.lanes[0][0];
          enemyPos[0][1] = LevelConfig.lanes[0][1] + 10;
          enemyPos[1][0] = LevelConfig.lanes[2][0];
          enemyPos[1][1] = LevelConfig.lanes[2][1] - 10;
          break;
          
        case 3:
          enemyPos[0][0] = LevelConfig.lanes[0][0];
          enemyPos[0][1] = LevelConfig.lanes[0][1];
          enemyPos[1][0] = LevelConfig.lanes[1][0];
          enemyPos[1][1] = LevelConfig.lanes[1][1];
          enemyPos[2][0] = LevelConfig.lanes[2][0];
          enemyPos[2][1] = LevelConfig.lanes[2][1];
         break;
      }
    }
    
    moveStep = GameConfig.width / 24;
    // Stats are recalculated first, so the maximum HP and MP are current when the bars are drawn.
    for(int idx = 0; idx < roleCount; idx++)
      game.recalcStats(GameManager.party[idx]);
      
    loadUiImages();
    if(game.hasEvent && game.canSave)
      screenEffect = new ParticleEffect(200, false, null, GameConfig.width,GameConfig.height);
    
    // mapName is set to the battle track, but the track plays only when game.battleOver is also
    // set. turnCount is set to -1 and passed to playMusic as its second argument.
    if(game.musicOn)
    {
      game.mapName = "/sound/zhandou.mid";
      if(game.battleOver && !game.mapName.equals(""))
      {
        engine.log("载入播放战斗音乐(" + game.mapName + ")");
        game.turnCount = -1;
        engine.playMusic(game.mapName, game.turnCount);
      }
    }
    // Tells the engine that loading is done.
    engine.ready = true;
  }
  
  /**
   * Loads the HUD images and animations, then the role, enemy and background resources.
   * menuCellWidth, numWidth and digitWidth are derived by dividing strip widths, so the image
   * files must keep those glyph counts.
   */
  private void loadUiImages()
  {
    engine.log("");
    engine.log("载入UI图片资源-----------------------------");
    turnMarker = new AniSprite("/battle/B_shouji.ani", "/battle/");
    nameImage = DrawUtil.loadImage("/battle/UI-mingzi.png");
    mainMenuImage = DrawUtil.loadImage("/battle/UI-mainMenu.png");
    menuCellWidth=mainMenuImage.getWidth()/6;
    barFrame = DrawUtil.loadImage("/battle/UI-kuan.png");
    barFrameSmall = DrawUtil.loadImage("/battle/UI-kuan0.png");
    panelBgLeft = DrawUtil.loadImage("/ui/UI-kuan5.png");
    panelBgRight = DrawUtil.loadImage("/ui/UI-kuan6.png");
    barBg = DrawUtil.loadImage("/ui/UI-kuan8.png");
    barBgWidth = barBg.getWidth();
    barBgHeight = barBg.getHeight();
    barNumbers = DrawUtil.loadImage("/battle/UI-kuan8.png");
    numWidth = barNumbers.getWidth() / 11;
    numHeight = barNumbers.getHeight();
    numberDigits = DrawUtil.loadImage("/battle/UI_NUM.png");
    digitWidth = numberDigits.getWidth() / 10;
    digitHeight = numberDigits.getHeight();
    numberDigitsSkill = DrawUtil.loadImage("/battle/UI_NUM1.png");
    numberDigitsRed = DrawUtil.loadImage("/battle/UI_NUM_2.png");
    numberDigitsBlue = DrawUtil.loadImage("/battle/UI_NUM_3.png");
    cursorAnim = new AniSprite("/battle/UI_zhibiao.ani", "/battle/");
    menuAnim = new AniSprite("/ui/UI_anniu.ani", "/ui/");
    arrowImage = DrawUtil.loadImage("/battle/UI_B_jiantou.png");
    // topBarImage exists only when effects are on; drawHintBar and drawMenuFrame use it under the
    // same flag.
    if(game.effectOn)
      topBarImage = DrawUtil.createTranslucentImage(GameConfig.centerX, GameConfig.lineHeight + 4, 0, 0x5f000000);
    smallNumbers = DrawUtil.loadImage("/ui/number_1.png");
    missImage = DrawUtil.loadImage("/battle/UI-miss.png");
    engine.log("");
    engine.log("载入主角资源-------------------------------");
    loadRoleImages();
    engine.log("");
    engine.log("载入敌人资源-------------------------------");
    loadEnemyImages();
    engine.log("");
    engine.log("载入战斗背景-------------------------------");
    loadBackground();
  }
  
  /**
   * Loads the item grid resources the first time the item action opens. panelTile is a 40-pixel
   * translucent tile, drawn three times side by side for the info panel when effects are on.
   */
  private void loadMenuImages()
  {
    itemPanelWidth = 40;
    itemPanelHeight = GameConfig.lineHeight * 4 + 2;
    if(game.effectOn)
      panelTile = DrawUtil.createTranslucentImage(40, itemPanelHeight, 0, 0x9f000000);
    handImage = DrawUtil.loadImage("/ui/hand.png");
    rectBg = DrawUtil.loadImage("/ui/UI-rect0.png");
    scrollbarImage = DrawUtil.loadImage("/ui/scrollbar.png");
    returnButton = DrawUtil.loadImage("/ui/button_fanhui.png");
    viewButton = DrawUtil.loadImage("/ui/button_chakan.png");
    // The icon sheet name is the second entry returned by loadImageNames.
    itemIcons = DrawUtil.loadImage("/ui/" + GameManager.getInstance().loadImageNames()[1]);
  }
  
  /**
   * Picks the images for game.battleBackground. The animated grass (background 0) and the far
   * layer (background 1) exist only on screens at least 240 wide, and drawBackground uses them
   * under the same width test.
   */
  private void loadBackground()
  {
    engine.log("读取地图场景ID=" + game.battleBackground);
    switch(game.battleBackground)
    {
      case 0:
        bgImage = DrawUtil.loadImage("/battle/BK-zaodi1.png");
        if(GameConfig.width >= 240)
        {
          bgAnims = new AniSprite[2];
          bgAnims[0] = new AniSprite("/battle/BK_caodi.ani", "/battle/");
          bgAnims[1] = new AniSprite("/battle/BK_shuicao.ani", "/battle/");
        }
        break;
        
      case 1:
        bgImage = DrawUtil.loadImage("/battle/BK-xuedi.png");
        if(GameConfig.width >= 240)
          bgImage2 = DrawUtil.loadImage("/battle/BK-xuedi2.png");
        break;
        
      case 2:
        bgImage = DrawUtil.loadImage("/battle/BK-shandong.png");
        break;
    }
  }
  
  /**
   * Fills roles and the per-role arrays, then points curRole at the first role that can act.
   */
  private void loadRoleImages()
  {
    String skillImage;
    engine.log("参加战斗主角数battleRoleNum=" + roleCount);
    roles = new Actor[roleCount];
    // Battle order differs from party order. With two roles, party[1] takes slot 0 and party[0]
    // slot 1; with three, the order is party[1], party[0], party[2]. Everywhere else this class
    // uses slot indexes, except finishBattle, which walks GameManager.party directly.
    switch(roleCount)
    {
      case 1:
        roles[0] = GameManager.party[0];
        break;
        
      case 2:
        roles[0] = GameManager.party[1];
        roles[1] = GameManager.party[0];
        break;
        
      case 3:
        roles[0] = GameManager.party[1];
        roles[1] = GameManager.party[0];
        roles[2] = GameManager.party[2];
        break;
    }
    
    roleImages = new Image[roleCount];
    roleTypeIndex = new int[roleCount];
    roleAnimState = new byte[roleCount];
    roleSavedX = new int[roleCount];
    roleSavedY = new int[roleCount];
    roleAnims = new AniSprite[roleCount];
    roleSkillAnims = new AniSprite[roleCount][3];
    roleSkillImages=new Image[roleCount];
    roleAnimCount = new byte[roleCount];
    for(int idx = 0; idx < roleCount; idx++)
    {
      roleImages[idx] = DrawUtil.loadImage("/battle/" + roles[idx].portraitName);
      skillImage = "";
      // The role type comes from matching nameA against Names.roleNames. It sets the name column,
      // the number of skill entries and the skill animations: the last two types load no skill
      // animations, and the third loads only column 0.
      if(roles[idx].nameA.equals(Names.roleNames[0]))
      {
        roleTypeIndex[idx] = 0;
        // Only the roleNames[0] role sets mainRoleIndex; without it, the field keeps 0.
        mainRoleIndex = idx;
        roleAnimCount[idx] = 5;
        roleSkillAnims[idx][0] = new AniSprite("/battle/B_huoyushi.ani", "/battle/");
        roleSkillAnims[idx][1] = new AniSprite("/role/B_baohuo.ani", "/role/");
        roleSkillAnims[idx][2] = new AniSprite("/battle/B_fenping01.ani", "/battle/");
        skillImage = "/battle/skill_qx.png"; 
      }
      else if(roles[idx].nameA.equals(Names.roleNames[1]))
      {
        roleTypeIndex[idx] = 1;
        roleAnimCount[idx] = 5;
        roleSkillAnims[idx][0] = new AniSprite("/battle/B_yunshi.ani", "/battle/");
        roleSkillAnims[idx][1] = new AniSprite("/role/N_leidian.ani", "/role/");
        roleSkillAnims[idx][2] = new AniSprite("/battle/B_fenping02.ani", "/battle/");
        skillImage = "/battle/skill_ssm.png"; 
      }
      else if(roles[idx].nameA.equals(Names.roleNames[2]))
      {
        roleTypeIndex[idx] = 2;
        roleAnimCount[idx] = 5;
        roleSkillAnims[idx][0] = new AniSprite("/battle/B_xuanfeng.ani", "/battle/");
        // charmAnim, which is drawn over restrained enemies, exists only when this role is in
        // the party.
        charmAnim = new AniSprite("/battle/B_meihuo.ani", "/battle/");
        skillImage = "/battle/skill_pjl.png"; 
      }
      else if(roles[idx].nameA.equals(Names.roleNames[3]))
      {
        roleTypeIndex[idx] = 3;
        roleAnimCount[idx] = 2;
        skillImage = "/battle/skill_lc.png"; 
      }
      else if(roles[idx].nameA.equals(Names.roleNames[4]))
      {
        roleTypeIndex[idx] = 4;
        roleAnimCount[idx] = 2;
        skillImage = "/battle/skill_lzs.png";
      }
      
      // A role entering at 0 HP starts in the down pose with fallen set.
      if(roles[idx].hp > 0)
        roleAnimState[idx] = 0;
      else
      {
        roleAnimState[idx] = 5;
        roles[idx].fallen = true;
      }
      engine.log("载入参战主角" + idx + "(" + roles[idx].battleAnim + ")");
      // Each role gets its own battle sprite and its own heal bubble animation, which
      // drawAttackEffects plays when magicMark is set.
      roleAnims[idx] = new AniSprite(roles[idx].battleAnim, "/battle/");
      roleSkillImages[idx] = DrawUtil.loadImage(skillImage);
      roles[idx].healAnim = new AniSprite("/battle/B_zhiliao.ani", "/battle/");
    }
    
    // Skips fallen roles at the front. If slot 0 entered at 0 HP and slot 1 did not, curRole ends
    // at 1.
    int idx = 0;
    while(idx < roleCount && roles[idx].fallen)
    {
      idx++;
      curRole++;
      System.out.println("LOAD:" + (curRole - 1) + "号人物死亡，跳转处理人物" + curRole);
    }
  }
  
  /**
   * enemies is the same array as game.monsters, so HP and flags changed in battle are changed on
   * the game's monsters.
   */
  private void loadEnemyImages()
  {
    enemies = game.monsters;
    enemyAnimState = new byte[enemyCount];
    enemySavedX=new int[enemyCount];
    enemySavedY=new int[enemyCount];
    enemyAnims = new AniSprite[enemyCount];
    for(int idx = 0; idx < enemyCount; idx++)
    {
      enemyAnimState[idx] = 0;
      // A monster image name that contains xml is cut at that point and given ani instead:
      // boss.xml becomes boss.ani. The new name is stored on the monster, so a later load already
      // finds the ani name.
      int xmlIndex = game.monsters[idx].imageName.indexOf("xml");
      if(xmlIndex != -1)
      {
        game.monsters[idx].imageName = game.monsters[idx].imageName.substring(0,xmlIndex);
        game.monsters[idx].imageName = game.monsters[idx].imageName + "ani";
      }
      
      engine.log("载入参战敌人" + idx + "(" + "/battle/" + game.monsters[idx].imageName + ")");
      enemyAnims[idx] = new AniSprite("/battle/" + game.monsters[idx].imageName, "/battle/");
      // Each enemy gets its own vanish animation, played after it dies.
      enemies[idx].vanishAnim=new AniSprite("/battle/UI_xiaoshi.ani","/battle/");
    }
  }
  
  /**
   * Releases every animation and drops the image references. Roles of the last two types leave
   * roleSkillAnims slots empty, which is why those entries are null-checked.
   */
  public void unload()
  {
    if(bgAnims != null)
    {
      int length = bgAnims.length;
      for(int idx = 0; idx < length; idx++)
        bgAnims[idx].release();
      
      bgAnims = null;
    }
    
    if(roleAnims != null)
    {
      int count = this.roleCount;
      for(int idx = 0; idx < count; idx++)
        roleAnims[idx].release();
      
      roleAnims = null;
    }
    
    if(enemyAnims != null)
    {
      int count = this.enemyCount;
      for(int idx = 0; idx < count; idx++)
        enemyAnims[idx].release();
      
      enemyAnims = null;
    }
    
    if(charmAnim != null)
    {
      charmAnim.release();
      charmAnim = null;
    }
    
    if(roleSkillAnims != null)
    {
      for(int idx = 0; idx < roleCount; idx++)
      {
        for(int idy = 0; idy < 3; idy++)
          if(roleSkillAnims[idx][idy] != null)
            roleSkillAnims[idx][idy].release();
          
      }
      roleSkillAnims = null;
    }
    
    // Runs before enemies is cleared below, because it reads each enemy's vanishAnim.
    for(int idx = 0; idx < enemyCount; idx++)
    {
      if(enemies[idx].vanishAnim != null)
      {
        enemies[idx].vanishAnim.release();
        enemies[idx].vanishAnim = null;
      }
    }
    
    if(menuAnim != null)
    {
      menuAnim.release();
      menuAnim = null;
    }
    
    if(turnMarker != null)
    {
      turnMarker.release();
      turnMarker = null;
    }
    
    if(cursorAnim != null)
    {
      cursorAnim.release();
      cursorAnim = null;
    }
    
    roles = null;
    enemies = null;
    bgImage = null;
    bgImage2 = null;
    roleImages = null;
    nameImage = null;
    panelBgLeft = null;
    panelBgRight = null;
    barBg = null;
    barNumbers = null;
    mainMenuImage = null;
    topBarImage = null;
    barFrame = null;
    barFrameSmall = null;
    arrowImage = null;
    numberDigits = null;
    numberDigitsSkill = null;
    numberDigitsRed = null;
    numberDigitsBlue = null;
    scrollbarImage = null;
    itemIcons = null;
    returnButton = null;
    viewButton = null;
    smallNumbers = null;
    handImage = null;
    panelTile = null;
    missImage = null;
    roleSkillImages = null;
    rectBg = null;
    screenEffect = null;
    billingPanel = null;
  }
  
  /**
   * Reads keys once per frame. On a victory frame with a pending billingPanel, the keys go to the
   * panel; otherwise the current state handles them, and state 1 hands them to handleRoleCommand.
   */
  public void handleInput()
  {
    // Input is dropped while battleReady is false, that is, between handing the turn to the
    // enemies and giving it back. The defeat, paid revive and free revive screens are the
    // exceptions.
    if(!battleReady && state != 5 && state != 7 && state != 9)
      return;
    // An open AudioManager dialog is closed on the next input pass, and nothing else is handled
    // that frame.
    if(AudioManager.getInstance().dialogOpen) 
    {
      AudioManager.getInstance().close();
      return ;
    }
    //菜单短信画面显示时候
    if(billingPanel != null && game.victory){
      if (engine.isKeyPressed(262144)) {
        billingPanel.handleKey(262144);
        engine.clearKeys();
      }
      if(engine.isKeyPressed(131072)) {
        billingPanel.handleKey(131072);
        engine.clearKeys();
      }
      
      // Pairs of codes are mapped to one code so the panel sees a single code per direction: 4 and
      // 4096 arrive as 4096, and 256 and 8192 as 8192. The other three codes clear the keys after
      // forwarding.
      if(engine.isKeyPressed(4096) || engine.isKeyPressed(4))
        billingPanel.handleKey(4096);
      if(engine.isKeyPressed(8192) || engine.isKeyPressed(256))
        billingPanel.handleKey(8192);
      
      if(engine.isKeyPressed(65536)) {
        billingPanel.handleKey(65536);
        engine.clearKeys();
      }
    }
    else
    {
      switch(state)
      {
        case 1:
          handleRoleCommand();
          break;
          
        case 4:
          // Confirm turns the result page. On the last page it sets game.backFromBattle, which update's
          // state 4 turns into leaving the battle.
          if(engine.isKeyPressed(131072) || engine.isKeyPressed(65536) || engine.isKeyPressed(32)) {
            // Paging example: with three result lines, the first two confirms show pages 1 and 2,
            // and the third sets the exit flags.
            if(resultPage < resultLines.length - 1)
            {
              resultPage++;
              break;
            }
            game.showMenu = false;
            game.firstLoad = true;
            game.backFromBattle = true;
          }
          break;
          
        case 5:
          // A confirm on the defeat screen counts only after the bars have closed (winStarted).
          // The defeat fields are reset before leaving, so a later defeat replays the whole
          // sequence.
          if((engine.isKeyPressed(131072) || engine.isKeyPressed(65536) || engine.isKeyPressed(32)) && winStarted) {
            game.showMenu = false;
            game.firstLoad = false;
            game.backFromBattle = false;
            resetDefeatScreen();
            exitBattle();
          }
          break;
          
        case 9:
          // On the free revive prompt, 262144 declines and drops to the defeat screen with its
          // timer restarted; 131072 accepts.
          if(engine.isKeyPressed(262144)) {
            popupShown = false;
            timer = 0;
            state = 5;               
          } else if(engine.isKeyPressed(131072))
            revive();          
          break;
      }
      // Keys are cleared after each pass, so one press is handled once.
      engine.clearKeys();
    }
  }
  
  /**
   * Advances the current phase once per frame. When billingPanel is set and game.victory is false,
   * the frame is spent reading the popup result instead.
   */
  public void update()
  {
    //处理短信反馈画面逻辑
    if(billingPanel != null && !game.victory) {
        // The result is read with isSent on the first update after the panel is set. billingPanel
        // is then dropped whichever way the result went.
        switch(popupType)
        {
          case 7:
            // A sent finish (popup 7) marks every enemy dead and moves to state 8, which plays
            // winAnim over the enemies with a flash before their vanish animations.
            if(billingPanel.isSent()) {
              this.engine.log("计费成功 ID=0");
              subState = 6;
              state = 8;
              winAnim = new AniSprite("/role/N_leidian.ani", "/role/");
              flashing = true;
              for(int idx = 0; idx < enemyCount; idx++)
                enemies[idx].dead = true;
              
            } else
              this.engine.log("计费失败 ID=0");
            break;
            
          case 8:
            // A sent revive (popup 8) restores the party; otherwise the defeat screen starts again
            // from frame 0.
            if(billingPanel.isSent()) {
              this.engine.log("计费成功 ID=1");
              revive();
            } else {
              this.engine.log("计费失败 ID=1");
              popupShown = false;
              timer = 0;
              state = 5;
            }
            break;
            
          default:
            break;
        } 
          
      billingPanel = null;   
    } else
    {
      switch(state)
      {
        case 1:
          updateRoleTurn();
          break;
    
        case 2:
          updateAttacks();
          break;
          
        case 3:
          updateEnemyTurn();
          break;
          
        case 4:
          // backFromBattle is set by the last result page. showDialog is a one-shot flag, so the save
          // prompt appears once.
          if(game.backFromBattle){
            if(game.showDialog) {
              game.showDialog = false;
              AudioManager.getInstance().showDialog("请立即存档！未保存退出或者删除存档将丢失购买的道具！", true);
              AudioManager.getInstance().showNotice("系统提示：请立即存档，不存档退出游戏或程序意外终止会丢失购买的道具和服务 (打开属性菜单→系统→保存游戏)");
            }
            game.setViewMode((byte)4);
          }else{ 
            // Until the exit flags are set, living roles play pose 6 and switch to pose 7 once it
            // finishes.
            for(int idx = 0; idx < roleCount; idx++)
              if(!roles[idx].fallen)
              {
                roleAnimState[idx] = 6;
    
                if(roleAnims[idx].isFinished(6))
                  roleAnimState[idx] = 7;
                
              }
            menuAnim.advance(0);
           
            // The camera slides left by half a step per frame until the first role is near the
            // screen center. With width 240, moveStep 10 and the role at x 190, the limit is -(190
            // - 120 - 10) = -60, reached in 12 frames of 5 pixels.
            if(scrollX > -(rolePos[0][0] - GameConfig.centerX - moveStep))
              scrollX -= moveStep >> 1;
          }
          break;
    
        case 5:
          // timer is 0 only on the first defeat frame, so the lose track starts once.
          if(timer == 0)
            if(game.musicOn && game.battleOver ) {
              this.engine.stopMusic();
              this.engine.log("载入游戏结束音乐(/sound/lose.mid)");
              this.engine.playMusic("/sound/lose.mid", 0);
            }
          
          // After 21 frames the bars begin. Once they are full, the text color gains 5 per channel
          // per frame and goes from 0 to 255 in 51 frames.
          if(timer > 20) {
            winShown = true;
            if(winStarted)
              if(winColor[0] < 255) {
                winColor[0] += 5;
                winColor[1] += 5;
                winColor[2] += 5;
              }
            
          } else {
            timer++;
          }
          break;
    
        case 6:
          checkBattleEnd();
          break;
          
        case 7:
          // State 7 waits 31 frames, then sends popup 8 once; popupShown stops a second send while
          // the panel is pending.
          if(timer > 30) {
            if(!popupShown) {
              popupShown = true;
              billingPanel = new SendListener();            
              
              popupType = 8;
              billingPanel.send(popupType);                
              }
            } else
              timer++;
          
          break;
    
        case 8:
          // Enemy 0's vanish animation times the end of the instant finish, and render advances
          // every dead enemy's vanish animation at the same rate. State 6 then finds no living
          // enemy and declares victory.
          if(enemies[0].vanishAnim.isFinished(0)) {
            if(winAnim != null) {
              winAnim.release();
              winAnim = null;
            }
            state = 6;
          }
          break;
    
        default:
          break;
      }
    }
  }
  
  /**
   * Draws one frame in layers: the shake offset, background or rain, flash, and sprites sorted by
   * y. The shake is then undone so the HUD stays still, and the ambient effect, hint bar, status
   * bar and the state's own layer follow. The black wipe is drawn on top of everything.
   */
  public void render(Graphics graphics)
  {
    //绘制短信窗口界面
    if(billingPanel != null && game.victory)
    {
      billingPanel.paint(graphics);
    } else {
      if(shaking)
        drawShake(graphics);
      
      if(!screenBlack && !rainOn)
        drawBackground(graphics);
      
      if(rainOn)
        drawRain(graphics);
      
      if(flashing)
        drawFlash(graphics);
      
      if(!screenBlack)
      {
        drawSprites(graphics);
        if(shaking) {
          // Undoes drawShake's translation before the HUD is drawn. shakeTime counts down by one
          // per frame, and the shake ends on the frame it is found at 0 or less.
          translateOrigin(graphics, -shakeX, -shakeY);
          if(shakeTime <= 0) {
            shaking = false;
            shakeTime = 0;
          } else
            shakeTime--;
        }
        
        // The ambient effect is shifted by -scrollX and hidden while rain or a flash covers the
        // field.
        if(!rainOn && !flashing)
          if(game.hasEvent && screenEffect != null && game.canSave)
            screenEffect.draw(graphics, -scrollX, 0);
        
        drawHintBar(graphics);
        drawStatusBar(graphics);
        switch(state)
        {
          case 1:
            drawRoleCommand(graphics);
            break;
            
          case 2:
             drawAttackEffects(graphics);
            // Skill overlays are drawn here only while magicPhase is 0. Phase 1 of a full-screen
            // skill is drawn in the screenBlack branch below.
            if(magicMode == 2 && magicPhase == 0 || magicMode != 2 && magicPhase == 0)
              drawSkillEffects(graphics);        
            break;
            
          case 3:
            drawEnemyEffects(graphics);
            // Only enemies with skills can cast, so only they get a skill overlay here.
            if(enemies[curEnemy].skills.length > 0)
              drawSkillEffects(graphics);
            
            break;
            
          case 4:
            // The victory screen shows the current result page in the hint bar.
            if(resultLines != null && resultPage < resultLines.length)
              hintText = resultLines[resultPage];
            menuAnim.paint(graphics, 0,  GameConfig.centerX,GameConfig.lineHeight * 3, false);
            break;
            
          case 5:
            drawDefeat(graphics);
            break;
          case 8:
            // winAnim is painted on every enemy slot and advanced every other tick. Once it ends
            // and the flash is over, each dead enemy's vanish animation runs.
            if(!winAnim.isFinished(0))
            {
              for(int idx = 0; idx < enemyCount; idx++)
                winAnim.paint(graphics, 0, enemyPos[idx][0], enemyPos[idx][1], false); 
              if(this.engine.getTick() % 2 == 0)
                winAnim.advance(0);
            } else
            {
              if(!flashing)               
                for(int idx = 0; idx < enemyCount; idx++)
                  if(enemies[idx].dead && !enemies[idx].vanishAnim.isFinished(0))
                  {
                    enemies[idx].vanishAnim.paint(graphics, 0, enemyPos[idx][0] + scrollX, enemyPos[idx][1], false);
                    if(this.engine.getTick() % 2 == 0)
                      enemies[idx].vanishAnim.advance(0);
                  }
            }
            break;
              
          case 9:
            this.engine.drawOverlay(graphics,0);
            graphics.setColor(0xffffff);
            // The prompt is wrapped to three quarters of the screen width and drawn one line per
            // row, starting at baseY.
            String[] lines = DrawUtil.wrapText("试玩阶段可以随意使用原地复活，是否使用？", GameConfig.width * 3 / 4);
            for(int idx = 0; idx < lines.length; idx++)
              graphics.drawString(lines[idx], GameConfig.centerX, GameConfig.baseY + (GameConfig.lineHeight + 2) * idx, Graphics.HCENTER|Graphics.BOTTOM);
            graphics.setColor(0xffcc00);
            AudioManager.getInstance().drawButtons(graphics,"是","否");
            break;
            
          default:
            break;
        }
      }
      else
      {
        // During a full-screen skill, the field is replaced by a red backdrop with 25-pixel black
        // bars at the top and bottom, with the skill animation and the status bar on top.
        // wipeWidth shrinks by width / 7 per frame here, which opens the wipe.
        if(wipeWidth > 0)
          wipeWidth -= GameConfig.width / 7;
        
        graphics.setColor(0x930808);
        graphics.fillRect(0, 0, GameConfig.width, GameConfig.height);        
        drawSkillEffects(graphics);      
        int barHeight = 25;//黑边条高度    
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, GameConfig.width, barHeight);
        graphics.fillRect(0, GameConfig.height - barHeight - LevelConfig.gap , GameConfig.width, barHeight);         
        drawStatusBar(graphics);
      }
      // The wipe rectangle is drawn last so it covers everything, HUD included.
      drawWipe(graphics);
    }
  }
  
  /**
   * Draws the frame around the centered menu cell and the side ornaments at y limitD. The two
   * inner frames move with breathOffset, each inward by the same amount.
   */
  private void drawMenuFrame(Graphics graphics)
  {
      if(game.effectOn)   {
         // The translucent top bar image is reused here, clipped to a 20-pixel band, and the clip
         // is reset to the full screen afterwards.
         graphics.setClip(0,LevelConfig.limitD, GameConfig.width,20);
         DrawUtil.drawImage(graphics, topBarImage, -18, LevelConfig.limitD, 0);
         DrawUtil.drawImage(graphics, topBarImage, GameConfig.width + 18, LevelConfig.limitD, 24);
         graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
      }
      // The outer small frames appear only on screens at least 320 wide.
      if(GameConfig.width >= 320){
        DrawUtil.drawImage(graphics, barFrameSmall, 10,LevelConfig.limitD-2, 20);
        DrawUtil.drawImage(graphics, barFrameSmall, GameConfig.width -10,LevelConfig.limitD-2,24);
      }
      DrawUtil.drawImage(graphics, barFrameSmall, GameConfig.centerX-menuCellWidth + 5,LevelConfig.limitD-2,24);
      DrawUtil.drawImage(graphics, barFrameSmall, GameConfig.centerX+menuCellWidth -5,LevelConfig.limitD-2, 20);
      
      // 菜单边框（第二个为镜像）
      DrawUtil.drawImage(graphics, barFrame,GameConfig.centerX - menuCellWidth + 4 + breathOffset(),LevelConfig.limitD-6,  20);
      DrawUtil.drawImageRegion(graphics,barFrame,0, 0,barFrame.getWidth(),barFrame.getHeight(),2, GameConfig.centerX + menuCellWidth-4-breathOffset(),LevelConfig.limitD-6, 24);
      DrawUtil.drawImage(graphics, barFrame, GameConfig.width-10,LevelConfig.limitD-6, 20);
      DrawUtil.drawImageRegion(graphics,barFrame,0, 0,barFrame.getWidth(),barFrame.getHeight(),2, 10,LevelConfig.limitD-6, 24);
      
  }

  /**
   * Draws the backdrop chosen by game.battleBackground, shifted by scrollX.
   */
  private void drawBackground(Graphics graphics)
  {
    // On screens 320 or wider the camera is pinned: scrollX is reset to 0 here every frame, so
    // movement code cannot scroll the view.
    if(GameConfig.width >= 320)
       scrollX = 0; 
    switch(game.battleBackground)
    {
      case 0:
        if(GameConfig.width >= 240)
          bgAnims[0].paint(graphics, 0, 0, 0, false);
        
        // The same image is drawn twice at centerX: once with its left edge there (20 is TOP|LEFT)
        // and once with its right edge there (24 is TOP|RIGHT), so the two copies meet at the
        // center.
        graphics.drawImage(bgImage, GameConfig.centerX + scrollX, LevelConfig.offsetB[0], 20);
        graphics.drawImage(bgImage, GameConfig.centerX + scrollX, LevelConfig.offsetB[0], 24);
        // Water grass is drawn at four points from LevelConfig.slopes, and both background
        // animations advance every other tick.
        if(GameConfig.width >= 240  &&  showWaterGrass)
        {
          bgAnims[1].paint(graphics, 0, LevelConfig.slopes[0][0] + scrollX, LevelConfig.slopes[0][1], false);
          bgAnims[1].paint(graphics, 0, LevelConfig.slopes[1][0] + scrollX, LevelConfig.slopes[1][1], false);
          bgAnims[1].paint(graphics, 0, LevelConfig.slopes[2][0] + scrollX, LevelConfig.slopes[2][1], false);
          bgAnims[1].paint(graphics, 0, LevelConfig.slopes[3][0] + scrollX, LevelConfig.slopes[3][1], false);
          if(this.engine.getTick() % 2 == 0)
          {
            bgAnims[0].advance(0);
            bgAnims[1].advance(0);
          }
        }            
        break;
      case 1:
        if(GameConfig.width >= 240)
          graphics.drawImage(bgImage2, 0, LevelConfig.offsetA[1], 0);
        
        graphics.drawImage(bgImage, GameConfig.centerX + scrollX, LevelConfig.offsetB[1], 20);
        graphics.drawImage(bgImage, GameConfig.centerX + scrollX, LevelConfig.offsetB[1], 24);
        break;
      case 2:
        graphics.drawImage(bgImage, GameConfig.centerX  + scrollX, 0, 20);
        graphics.drawImage(bgImage, GameConfig.centerX  + scrollX, 0, 24);
        break;
      default:
        break;
    }
  }

  /**
   * Starts a shake of shakeTime frames; render applies and undoes it on each of those frames.
   */
  private void startShake(int shakeTime, int shakeMode)
  {
    this.shakeTime = shakeTime;
    this.shakeMode = shakeMode;
    shaking = true;
  }

  /**
   * Translates the graphics origin by a random offset. Java's % keeps the sign of nextInt, so mode
   * 0 gives x in -6..6 and y in -14..14, mode 1 gives -4..4 and mode 2 gives -9..9.
   */
  private void drawShake(Graphics graphics)
  {
    switch(shakeMode)
    {
      case 0:
        shakeX = DrawUtil.random.nextInt() % 7;
        shakeY = DrawUtil.random.nextInt() % 15;
        break;

      case 1:
        shakeX = DrawUtil.random.nextInt() % 5;
        shakeY = DrawUtil.random.nextInt() % 5;
        break;

      case 2:
        shakeX = DrawUtil.random.nextInt() % 10;
        shakeY = DrawUtil.random.nextInt() % 10;
        break;

      default:
        break;
    }
    translateOrigin(graphics, shakeX, shakeY);
  }

  private void translateOrigin(Graphics graphics, int x, int y)
  {
    graphics.translate(x, y);
  }

  /**
   * Turning rain on builds 50 streaks for widths of 360 or more, 30 for widths from 240 up to 360,
   * and 20 below that. Each streak gets a random x and y, a length of 40 to 60, a speed of 15 to
   * 25 and a color from snowColors. Turning rain off drops them.
   */
  private void setRain(boolean rain)
  {
    rainOn = rain;
    if(rain)
    {
      if(GameConfig.width >= 360)
        snowflakes = new int[50][5];
      else
      if(GameConfig.width < 360 && GameConfig.width >= 240)
        snowflakes = new int[30][5];
      else
        snowflakes = new int[20][5];
      for(int idx = 0; idx < snowflakes.length; idx++)
      {
        snowflakes[idx][0] = DrawUtil.randomRange(0, GameConfig.width);
        snowflakes[idx][1] = DrawUtil.randomRange(10, GameConfig.height - LevelConfig.gap - 10);
        snowflakes[idx][2] = DrawUtil.randomRange(40, 60);
        snowflakes[idx][3] = DrawUtil.randomRange(15, 25);
        snowflakes[idx][4] = snowColors[DrawUtil.randomRange(0, snowColors.length - 1)];
      }

    } else
      snowflakes = null;
  }

  /**
   * Each frame fills the screen black, draws every streak as a horizontal line, and moves it right
   * by its speed. A streak past width + length restarts at -length, so it enters again from the
   * left edge.
   */
  private void drawRain(Graphics graphics)
  {
    graphics.setColor(0x000000);
    graphics.fillRect(-20, -20, GameConfig.width + 20, GameConfig.height + 20);
    for(int idx = 0; idx < snowflakes.length; idx++)
    {
      graphics.setColor(snowflakes[idx][4]);
      graphics.drawLine(snowflakes[idx][0], snowflakes[idx][1], snowflakes[idx][0] + snowflakes[idx][2], snowflakes[idx][1]);
      snowflakes[idx][0] += snowflakes[idx][3];
      if(snowflakes[idx][0] > GameConfig.width + snowflakes[idx][2])
        snowflakes[idx][0] = -snowflakes[idx][2];
    }

  }

  /**
   * Prepares the skill overlay for magicId: the roleSkillAnims column (magicMode), the phase,
   * where it is drawn, and which role is marked trapped so drawSkillEffects paints it. useMagic
   * then runs the overlay each frame. -1 is enemy magic.
   */
  private void setMagic(int magicId)
  {
    magicMode = 0;
    magicPhase = 0;
    magicTargetX = 0;
    magicTargetY = 0;
    screenBlack = false;
    screenFading = false;
    // The wipe is put back off screen, so only a magicMode 2 skill closes it.
    wipeX = wipeWidth = GameConfig.width;
    System.out.println("setMagic id=" + magicId);
    // Enemy magic borrows the column 0 animation of mainRoleIndex and draws it on every role.
    if(magicId == -1)
    {
      magicMode = 0;
      roles[mainRoleIndex].trapped = true;
      attackAll = true;
      magicTargetX = rolePos[enemies[curEnemy].targetRole][0];
      magicTargetY = rolePos[enemies[curEnemy].targetRole][1];
    } else
    if(roles[curRole].nameA.equals(Names.roleNames[0]))
    {
      // magicId is skillIndex + 10, so ids 12, 13 and 14 are the third to fifth skill entries,
      // using columns 0, 1 and 2. Id 14 centers the effect at x centerX and y (height - 60) / 2
      // and starts the wipe.
      switch(magicId)
      {
        case 12:
          magicMode = 0;
          roles[curRole].trapped = true;
          magicTargetX = enemyPos[roles[curRole].targetRole][0];
          magicTargetY = enemyPos[roles[curRole].targetRole][1];
          break;

        case 13:
          magicMode = 1;
          roles[curRole].trapped = true;
          magicTargetX = enemyPos[roles[curRole].targetRole][0];
          magicTargetY = enemyPos[roles[curRole].targetRole][1];
          break;

        case 14:
          magicMode = 2;
          magicPhase = 1;
          magicTargetX = GameConfig.centerX;
          magicTargetY = GameConfig.height - 60 >> 1;
          roles[curRole].trapped = true;
          screenFading = true;
          break;
      }
    } else
    if(roles[curRole].nameA.equals(Names.roleNames[1]))
      switch(magicId)
      {
        case 12:
          magicMode = 0;
          roles[curRole].trapped = true;
          magicTargetX = enemyPos[roles[curRole].targetRole][0];
          magicTargetY = enemyPos[roles[curRole].targetRole][1];
          break;

        case 13:
          magicMode = 1;
          roles[curRole].trapped = true;
          magicTargetX = enemyPos[roles[curRole].targetRole][0];
          magicTargetY = enemyPos[roles[curRole].targetRole][1];
          // The second of these skills for roleNames[1] also flashes the screen.
          flashing = true;
          break;

        case 14:
          magicMode = 2;
          magicPhase = 1;
          magicTargetX = GameConfig.centerX;
          magicTargetY = GameConfig.height - 60 >> 1;
          roles[curRole].trapped = true;
          screenFading = true;
          break;
    } else
    if(roles[curRole].nameA.equals(Names.roleNames[2]))
    {
      // roleNames[2] fires a projectile from its own slot toward the target enemy. magicSlopeStep
      // is the y change per moveStep in x: from (200, 150) to (60, 120) with moveStep 10, slopeX
      // is 14 and the step is 30 / 14 = 2 per frame. A slopeX of 0 gives a flat path.
      magicMode = 0;
      roles[curRole].trapped = true;
      magicTargetX = rolePos[curRole][0];
      magicTargetY = rolePos[curRole][1];
      int slopeX = (magicTargetX - enemyPos[roles[curRole].targetRole][0]) / moveStep;
      if(slopeX == 0)
        magicSlopeStep = 0;
      else
        magicSlopeStep = (magicTargetY - enemyPos[roles[curRole].targetRole][1]) / slopeX;
    }
  }

  /**
   * Covers the whole screen in black or white for the current pattern entry and steps to the next
   * entry. After the last entry, the flash ends and the index resets for the next flash.
   */
  private void drawFlash(Graphics graphics)
  {
    if(flashPattern[flashIndex] == FLASH_DARK)
      graphics.setColor(0x000000);
    else
      graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, GameConfig.width, GameConfig.height);
    flashIndex++;
    if(flashIndex == flashPattern.length)
    {
      flashing = false;
      flashIndex = 0;
    }
  }

  /**
   * Sorts rows of [index, kind, y] by column 2 in ascending order, moving all three columns
   * together. It is a gap sort whose gaps halve down to 1, and the gap-1 pass is a plain insertion
   * sort, so the result is fully ordered. Indexes inside the loops are offset by one. A null array
   * is ignored.
   */
  public void sortByY(int array[][])
  {
    if(array == null)
      return;
    int length = array.length + 1;
    int idx;
    for(idx = length / 2; idx > 0; idx /= 2)
    {
      for(int idx1 = idx; idx1 < length; idx1++)
      {
        int idx2 = idx1 - idx;
        while(idx2 >= idx) 
        {
          int cmp = compareInts(array[idx2 - 1][2], array[(idx2 + idx) - 1][2]);
          if(cmp > 0)
          {
            int swap = array[idx2 - 1][0];
            array[idx2 - 1][0] = array[(idx2 + idx) - 1][0];
            array[(idx2 + idx) - 1][0] = swap;
            swap = array[idx2 - 1][1];
            array[idx2 - 1][1] = array[(idx2 + idx) - 1][1];
            array[(idx2 + idx) - 1][1] = swap;
            swap = array[idx2 - 1][2];
            array[idx2 - 1][2] = array[(idx2 + idx) - 1][2];
            array[(idx2 + idx) - 1][2] = swap;
            idx2 -= idx;
          } else
          {
            idx2 = 0;
          }
        }
      }

    }

  }
  
    /**
     * Three-way comparison that returns -1, 0 or 1.
     */
    private int compareInts(int a, int b)
    {
      if(a < b)
        return -1;
      if(a > b)
        return 1;
      else
        return 0;
    }

  /**
   * Paints enemies and roles from back to front by y, so sprites lower on screen overlap higher
   * ones. Row kind 1 is an enemy and kind 0 a role.
   */
  private void drawSprites(Graphics graphics)
  {
    int sorted[][] = new int[roleCount + enemyCount][3];
    int idx = 0;
    int idy = 0;
    for(; idy < enemyCount; idy++)
    {
      sorted[idy][0] = idx;
      sorted[idy][1] = 1;
      sorted[idy][2] = enemyPos[idx][1];
      idx++;
    }

    int idz = 0;
    for(int slot = enemyCount; slot < enemyCount + roleCount; slot++)
    {
      sorted[slot][0] = idz;
      sorted[slot][1] = 0;
      sorted[slot][2] = rolePos[idz][1];
      idz++;
    }

    sortByY(sorted);
    for(int idw = 0; idw < sorted.length; idw++)
    {
      int index = sorted[idw][0];
      int kind = sorted[idw][1];
      // Dead enemies are not drawn here; their vanish animation comes from the effect routines.
      // Restrained enemies hold their frame and show charmAnim 70 px above them.
      if(kind == 1 && !enemies[index].dead)
      {
        enemyAnims[index].paint(graphics, enemyAnimState[index], enemyPos[index][0] + scrollX, enemyPos[index][1], enemies[index].flipped);
        if(!enemies[index].restrained)
          enemyAnims[index].advance(enemyAnimState[index]);
        if(enemies[index].restrained)
        {
          charmAnim.paint(graphics, 0, enemyPos[index][0] + scrollX, enemyPos[index][1] - 70, enemies[index].flipped);
          charmAnim.advance(0);
        }
      }
      if(kind == 0)
      {
        roleAnims[index].paint(graphics, roleAnimState[index], rolePos[index][0] + scrollX, rolePos[index][1], roles[index].paused);
        roleAnims[index].advance(roleAnimState[index]);
      }
    }

  }
 
  /**
   * Draws the bottom band when LevelConfig.gap is positive, then the role portraits, names and
   * bars. Screens at least 240 high show every role side by side, spaced by GameConfig.spacing.
   * Shorter screens show one role: the enemy's target during the enemy turn, otherwise curRole.
   */
  private void drawStatusBar(Graphics graphics)
  {
    if(LevelConfig.gap > 0)
    {
      graphics.setColor(0x000000);
      graphics.drawLine(0, GameConfig.height - LevelConfig.gap - 2, GameConfig.width, GameConfig.height - LevelConfig.gap - 2);
      graphics.setColor(0x9a740e);
      graphics.drawLine(0, GameConfig.height - LevelConfig.gap - 1, GameConfig.width, GameConfig.height - LevelConfig.gap - 1);
      graphics.setColor(0x3e1207);
      graphics.fillRect(0, GameConfig.height - LevelConfig.gap, GameConfig.width, LevelConfig.gap);
    }
      
    for(int idx = 0; idx < roleCount; idx++)
    {
      if(GameConfig.height >= 240)
      {
        graphics.drawImage(roleImages[idx], LevelConfig.sizeA + idx * GameConfig.spacing, LevelConfig.sizeB, 0);
        DrawUtil.drawImageRegion(graphics, nameImage, roleTypeIndex[idx] * 37, 0, 37, 13, 0, LevelConfig.heightA + idx * GameConfig.spacing, LevelConfig.limitC, 17);
        drawRoleHp(graphics, LevelConfig.margin + idx * GameConfig.spacing, LevelConfig.limitA, roles[idx]);   
        drawRoleMp(graphics, LevelConfig.marginB + idx * GameConfig.spacing, LevelConfig.limitB, roles[idx]);
          
      }
      else
      if((state == 3 && enemies[curEnemy].targetRole == idx) || (state != 3 && curRole == idx))
      {
        graphics.drawImage(roleImages[idx], LevelConfig.sizeA, LevelConfig.sizeB, 0);
        DrawUtil.drawImageRegion(graphics, nameImage, roleTypeIndex[idx] * 37, 0, 37, 13, 0, LevelConfig.heightA, LevelConfig.limitC, 17);
        drawRoleHp(graphics, LevelConfig.margin, LevelConfig.limitA, roles[idx]);   
        drawRoleMp(graphics, LevelConfig.marginB, LevelConfig.limitB, roles[idx]);
      }
    }

  }

  /**
   * hp is the current HP and getMaxHp the maximum, as used here. The fill is hp * barBgWidth /
   * max, so 45 of 120 on a 60-px bar gives 22 px. A maximum of 0 counts as 1, and a negative width
   * draws nothing.
   */
  private void drawRoleHp(Graphics graphics, int x, int y, Actor role)
  {
    int hp = role.hp;
    int clipWidth = 0;
    // A full bar is taken directly instead of through the division.
    if(hp == game.getMaxHp(role))
      clipWidth = barBgWidth;
    else
    {
      int maxHp = game.getMaxHp(role);
      if(maxHp == 0)
        maxHp = 1;
      clipWidth = (hp * barBgWidth) / maxHp;
    }
    if(clipWidth < 0)
      clipWidth = 0;

    DrawUtil.drawImage(graphics, barBg, x, y, 20);
    DrawUtil.drawImageRegion(graphics, panelBgLeft, 0, 0, clipWidth, barBgHeight, 0, x, y, 0);
    int hpShown = role.hp;
    if(hpShown < 0)
      hpShown = 0;
    
    int maxHp = game.getMaxHp(role);
    // Glyph 10 of barNumbers is the separator at the bar's center. HP goes to its left and the
    // maximum to its right, using anchor values 40 and 36, which are BOTTOM|RIGHT and BOTTOM|LEFT
    // in Graphics.
    DrawUtil.drawImageRegion(graphics, barNumbers, numWidth * 10, 0, numWidth, numHeight,0,x + (barBgWidth >> 1), LevelConfig.limitA + numHeight - 8,  33);
    DrawUtil.drawNumber(graphics, hpShown, x + (barBgWidth >> 1) - 5, LevelConfig.limitA - 8, barNumbers, numWidth, numHeight, 40);
    DrawUtil.drawNumber(graphics, maxHp, x + (barBgWidth >> 1) + 2, LevelConfig.limitA - 8, barNumbers, numWidth, numHeight, 36);
  }
  
  /**
   * mp is the current MP and getMaxMp the maximum. The bar math is the same as for HP.
   */
  private void drawRoleMp(Graphics graphics, int x, int y, Actor role)
  {
    int mp = role.mp;
    int clipWidth = 0;
    if(mp == game.getMaxMp(role))
      clipWidth = barBgWidth;
    else
    {
      int maxMp = game.getMaxMp(role);
      if(maxMp == 0)
        maxMp = 1;
      
      clipWidth = (mp * barBgWidth) / maxMp;
    }
    if(clipWidth < 0)
      clipWidth = 0;

    DrawUtil.drawImage(graphics, barBg, x, y, 20);
    DrawUtil.drawImageRegion(graphics, panelBgRight, 0, 0, clipWidth, barBgHeight, 0, x, y, 0);
    int mpTotal = role.mp;
    if(mpTotal < 0)
      mpTotal = 0;
    int maxMp = game.getMaxMp(role);
    // MP uses the same layout one row lower, with its separator cut from x 60 of barNumbers.
    DrawUtil.drawImageRegion(graphics, barNumbers, 60, 0, numWidth, numHeight,0,x + (barBgWidth >> 1), LevelConfig.limitA + numHeight * 2 + 1,  33);
    DrawUtil.drawNumber(graphics, mpTotal, x + (barBgWidth >> 1) - 5, LevelConfig.limitB - 29 + 15 + 7, barNumbers, numWidth, numHeight, 40);
    DrawUtil.drawNumber(graphics, maxMp, x + (barBgWidth >> 1) + 2, LevelConfig.limitB - 29 + 15 + 7, barNumbers, numWidth, numHeight, 36);
   }

  /**
   * Fills the top bar, picks hintText from the state and subState, and draws it in white: centered
   * when it fits, otherwise scrolling.
   */
  private void drawHintBar(Graphics graphics)
  {
    if(game.effectOn)
    {
      graphics.drawImage(topBarImage, 0, 0, 0);
      graphics.drawImage(topBarImage, GameConfig.centerX, 0, 0);
    } else
    {
      graphics.setColor(0x3e1207);
      graphics.fillRect(0, 0, GameConfig.width, GameConfig.lineHeight + 2);
    }
    
    switch(state)
    {
      case 1:
        switch(subState)
        {
          // targetAllowed is true in the normal case. False means a restrain skill was refused on
          // an enemy with skills. The other refusal flags below work the same way:
          // handleRoleCommand clears them, and they reset after 21 frames counted by hintCounter.
          case 0:
            if(targetAllowed) {
              hintText = "攻击:" + enemies[targetIndex].name;
            } else {
              hintText = "不能魅惑此敌人";
              if(hintCounter < 20) {
                hintCounter++;
              } else {
                targetAllowed = true;
                hintCounter = 0;
              }
            }
            break;
            
          case 1:
            if(innerPowerOk) {
              if(levelOk) {
                hintText = roles[curRole].skill.name + "(内力" + roles[curRole].skill.mpCost + " " + roles[curRole].skill.effectText + ")";
              } else {
                hintText = "未达施放等级" + roles[curRole].skill.requiredLevel;
                if(hintCounter < 20) {
                  hintCounter++;
                } else {
                  levelOk = true;
                  hintCounter = 0;
                }
              }
            } else {
              hintText = "内力不足";
              if(hintCounter < 20) {
                hintCounter++;
              } else {
                innerPowerOk = true;
                hintCounter = 0;
              }
            }
           break;
            
          case 6:
            // On the action strip, the hint is the label of the entry under the cursor.
            hintText = menuLabels[menuIndex];
            break;
            
          case 8:
            if(itemUsable){
                  hintText = "对" + roles[targetRole].nameA + "使用" + ( (RoleData) game.cards.elementAt(itemSelect)).name;
            }else{
                  hintText = "无法使用";
                  if(hintCounter < 20){
                    hintCounter++;
                  }else{
                    itemUsable = true;
                    hintCounter = 0;
                  }
            }
            break;
            
          case 9:
            if(healTargetOk) {
              if(roles[curRole].skill.scope == 0)
                hintText = "对" + roles[targetRole].nameA + "施放" + roles[curRole].skill.name;
              else
                hintText = "对全体施放" + roles[curRole].skill.name;
            } else {
              hintText = "无法使用";
              if(hintCounter < 20) {
                hintCounter++;
              } else {
                healTargetOk = true;
                hintCounter = 0;
              }
            }
            break;
        }
        break;
        
      case 2:
        hintText = roles[curRole].nameA + "行动中";
        break;
        
      case 3:
        hintText = enemies[curEnemy].name + "行动中";
        break;
        
      case 5:
      case 7:
        hintText = "战斗失败";
        break;
    }
    
    graphics.setColor(0xffffff);
    if(hintText != null) {
      // Text wider than the screen is drawn at hintScroll, which is 0 after a reset. It waits 26
      // frames, then moves 2 pixels left per frame and restarts from the right edge once it is
      // fully off the left.
      int stringWidth = GameConfig.font.stringWidth(hintText);
      if(stringWidth > GameConfig.width)
      {
        graphics.drawString(hintText, hintScroll, 2, Graphics.TOP | Graphics.LEFT);
        if(hintTick > 25)
        {
          if(hintScroll > -stringWidth)
            hintScroll -= 2;
          else
           hintScroll = GameConfig.width;
        } else
        {
          hintTick++;
        }
      } else
      {
        graphics.drawString(hintText, GameConfig.centerX, 2, Graphics.TOP | Graphics.HCENTER);
      }  
  }
}

  /**
   * Draws the item panel: a 6 by 6 grid of 21-pixel cells, the icons of game.cards with their
   * counts when above 1, a scroll bar, the info panel for the selected item, and a bobbing hand
   * cursor.
   */
  private void drawItemMenu(Graphics graphics)
  {
    AudioManager.getInstance().drawPanel(graphics,panelX, panelY - 5, panelW + 3,panelH + 8 + 5);
    AudioManager.getInstance().drawButtons(graphics,rectBg, panelX,rectBg, panelX + panelW + 2, panelY + panelH + 8);

    AudioManager.getInstance().drawButtons(graphics,viewButton,panelX+7,returnButton,panelX-5+panelW,panelY + panelH + 6);
       
    int cellSize = 21;
    int gridW = cellSize * 6;
    int gridH = cellSize * 6;
    graphics.setColor(0x000000);
    graphics.fillRoundRect(panelX + 10, panelY + 5 , gridW, gridH, 4, 4);
    graphics.setColor(0x6dd1ff);
    graphics.drawRoundRect(panelX + 10, panelY + 5 , gridW, gridH, 4, 4);
    graphics.setColor(0x6dd1ff);
    for(int idx = 1; idx < 6; idx++)
      graphics.drawLine(panelX + 10 + 1,panelY + 5 + idx * cellSize, panelX + 10 + gridW,panelY + 5 + idx * cellSize);
    for(int idx = 1; idx < 6; idx++)
      graphics.drawLine(panelX + 11 + idx * cellSize, panelY + 5, panelX + 11 + idx * cellSize, panelY + 5 + gridH);
    int col = 0;
    int row = 0;
    int selectY;
    // The selected row is drawn no lower than visual row 5, and past that the grid scrolls. For
    // example, itemSelect 40 is in row 6, so firstRow is 1 and the hand stays 5 * 21 = 105 pixels
    // down.
    if(itemSelect / 6 < 5)
      selectY = itemSelect / 6 * cellSize;
    else
      selectY = 5 * cellSize;
    drawScrollBar(graphics, game.cards.size(), 6, 6,panelX + panelW - 8, panelY + 19, 100); 
    if(game.cards.size() > 0)
    {
      int firstRow = itemSelect / 6 > 5 ? (itemSelect / 6 - 5) : 0;
      // At most 36 icons are drawn, starting at item firstRow * 6.
      for(int slot = 0; slot < 36 && slot + firstRow * 6 < game.cards.size(); slot++)
      {
        DrawUtil.drawImageRegion(graphics, itemIcons, ((RoleData)game.cards.elementAt(slot + firstRow * 6)).iconIndex * itemIconSize, 0, itemIconSize, itemIconSize ,0,panelX + 12 + slot % 6 * cellSize,panelY + 7 + slot / 6 * cellSize, 20);
        int cnt = ((RoleData)game.cards.elementAt(slot + firstRow * 6)).count;
        if(cnt > 1)
          DrawUtil.drawNumber(graphics, cnt,itemIconSize + panelX + 18 + slot % 6 * cellSize - smallNumWidth,itemIconSize +  panelY + 8 + slot / 6 * cellSize - smallNumHeight, smallNumbers, smallNumWidth, smallNumHeight, 8);
      }
    }
 
    //绘制描述信息板块说明物品
    if(game.cards.size() > 0)
      drawItemInfo(graphics,panelX + 13,panelY + 28 + selectY,(RoleData) game.cards.elementAt(itemSelect));
    graphics.drawImage(handImage,panelX + 16 + breathOffset() + itemSelect % 6 * cellSize,panelY + 21 - breathOffset() + selectY, 24);
  }
  
  /**
   * Draws the track and, when itemCount is above rowHeight * itemWidth (36 here), a thumb one list
   * row tall. With 50 items there are (49 / 6) + 1 = 9 rows, so a 100-pixel bar gets an 11-pixel
   * thumb placed by the row itemSelect / 6.
   */
  private void drawScrollBar(Graphics graphics, int itemCount, int rowHeight, int itemWidth,int barX, int barY, int barHeight)
  {
    DrawUtil.drawImageRegion(graphics, scrollbarImage, 0, 0, 8, 8, 0, barX - 1, barY, 36);
    DrawUtil.drawImageRegion(graphics, scrollbarImage, 0, 0, 8, 8, 3, barX, barY + barHeight, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0x1e2324);
    graphics.fillRect(barX, barY, 8, barHeight);
    graphics.setColor(0x5dc7ec);
    graphics.drawRect(barX, barY, 6, barHeight);
    if(itemCount > rowHeight * itemWidth)
    {
      int scrollRow = itemSelect / itemWidth;
      int scrollBarHeight = barHeight / (((itemCount - 1) / itemWidth) + 1);
      scrollThumbY = barY + scrollRow * scrollBarHeight + (((scrollRow + 1) * (barHeight % (((itemCount - 1) / itemWidth) + 1))) / 10);
      graphics.setColor(0xd7f4ff);
      graphics.fillRect(barX + 1, scrollThumbY, 5, scrollBarHeight);
    }
  }
  
  /**
   * statLabels[0] labels the HP pair and [1] the MP pair. Fields that are zero skip
   * their line.
   */
  private void drawItemInfo(Graphics graphics, int x, int y, RoleData item)    
  {
    // Lines stack down from the panel's top: the name, then each nonzero restore amount, then the
    // description. Each line has its own id, so its scrolling is tracked separately.
    int pos[] = drawItemPanel(graphics, x, y);
    int textX = pos[0] + 5;
    int textY = pos[1] + 3;
    int lineY = GameConfig.lineHeight;
    
    drawItemText(graphics,0, item.name, textX, textY, 0xffffff); 
    if(item.hpHeal != 0)
    {
      drawItemText(graphics,1, Names.statLabels[0] + item.hpHeal, textX, textY + lineY, 0x00ff00);
      lineY += GameConfig.lineHeight;
    }
    if(item.hpHealPercent != 0)
    {
      drawItemText(graphics,1, Names.statLabels[0] + item.hpHealPercent + "%", textX, textY + lineY, 0x00ff00);
      lineY += GameConfig.lineHeight;
    }
    if(item.mpHeal != 0)
    {
      drawItemText(graphics,2, Names.statLabels[1] + item.mpHeal , textX, textY + lineY, 0x00ff00);
      lineY += GameConfig.lineHeight;
    }
    if(item.mpHealPercent != 0)
    {
      drawItemText(graphics,2, Names.statLabels[1] + item.mpHealPercent + "%", textX, textY + lineY, 0x00ff00);
      lineY += GameConfig.lineHeight;
    }
    drawItemText(graphics,3, item.description + "  " + item.icon, textX, textY + lineY, 0xffff00);
    }
  
  /**
   * Places the info panel next to the selected cell and returns its top-left corner. On screens at
   * least 240 wide it moves 20 pixels per column, and columns 3 to 5 shift it left by three tiles
   * minus 22 pixels. Rows 3 and below put it above the cell.
   */
  private int[] drawItemPanel(Graphics graphics, int logX, int logY)
  {
    if(GameConfig.width >= 240)
    {
      if(itemSelect % 6 > 2)
        logX = (logX - itemPanelWidth * 3) + 22;
      logX += (itemSelect % 6) * 20;                   
    }
    if(itemSelect /6  > 2)
      logY = (logY - itemPanelHeight ) - 23;
    
    if(game.effectOn)
    {
      for(int idx = 0; idx < 3; idx++)
        graphics.drawImage(panelTile, logX + idx * itemPanelWidth, logY, 0);
      
    } else
    {
      graphics.setColor(0x1e2424);
      graphics.fillRect(logX, logY, itemPanelWidth * 3, itemPanelHeight);
    }
    graphics.setColor(0x082c38);
    graphics.drawRoundRect(logX, logY, itemPanelWidth * 3 + 1, itemPanelHeight + 1, 8, 8);
    graphics.setColor(0xa3a29e);
    graphics.drawRoundRect(logX, logY, itemPanelWidth * 3, itemPanelHeight, 8, 8);
    return (new int[]{logX, logY});
  }

  /**
   * Text wider than the panel is clipped and, after a 16-frame pause, scrolls left 3 pixels per
   * frame. It restarts at the panel's right edge once it has moved past its own width. The clip is
   * reset to the full screen afterwards.
   */
  private void drawItemText(Graphics graphics,int logId, String text, int logX, int logY, int color)
  {
    if(text == null)
      return;
    int stringSize = GameConfig.font.stringWidth(text);
    int maxSize = itemPanelWidth * 3 - 1;
    graphics.setColor(color);
    if(stringSize > maxSize)
    {
      graphics.setClip(logX, logY, maxSize - 10, itemPanelHeight);
      if(textPause[logId] > 15)
      {
        graphics.drawString(text, textScroll[logId] + logX, logY, Graphics.TOP | Graphics.LEFT);
        if(textScroll[logId] > -stringSize)
          textScroll[logId] -= 3;
        else
          textScroll[logId] = maxSize;
      } else
      {
        graphics.drawString(text, logX, logY, Graphics.TOP | Graphics.LEFT);
        textPause[logId]++;
      }
      graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
    } 
    else
    {
      graphics.drawString(text, logX, logY, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Handles keys for the command menus in state 1, chosen by subState. Confirming an attack, item
   * or heal marks curRole commanded and moves curRole to the next living role. updateRoleTurn
   * notices when every role is commanded.
   */
  private void handleRoleCommand()
  {
    switch(subState)
    {
      case 0:
      {
        if(engine.isKeyPressed(262144))
        {
          subState = 6;
        }
        else if(engine.isKeyPressed(32) || engine.isKeyPressed(65536) || engine.isKeyPressed(131072))
        {
          //限制技能不能用于有技能的敌人
          if(roles[curRole].skill != null && roles[curRole].magicId != 0 && roles[curRole].skill.kind == 2 && enemies[targetIndex].skills.length > 0)
          {
            targetAllowed = false;
            break;
          }
          // The home position is saved so the role can walk back after striking.
          roleSavedX[curRole] = rolePos[curRole][0];
          roleSavedY[curRole] = rolePos[curRole][1];
          roles[curRole].startX = enemyPos[targetIndex][0];
          roles[curRole].startY = enemyPos[targetIndex][1];
          // tileWidth is the y step per x step of the walk-in, which stops 50 pixels short of the
          // enemy. From (200, 150) to an enemy at (60, 120) with moveStep 10, the divisor is (200
          // - 60 - 50) / 10 = 9, so the step is 30 / 9 = 3 pixels a frame. A divisor of 0 gives a
          // straight walk.
          int divisor = (rolePos[curRole][0] - roles[curRole].startX - 50) / moveStep;
          int abs = Math.abs(rolePos[curRole][1] - roles[curRole].startY);
          if(divisor == 0)
            roles[curRole].tileWidth = 0;
          else
            roles[curRole].tileWidth = abs / divisor;
          roles[curRole].commanded = true;
          roles[curRole].targetRole = targetIndex;
          // curRole is not advanced from the last slot; updateRoleTurn then finds every role
          // commanded and starts the action phase.
          if(curRole < roleCount - 1)
          {
            curRole++;
            while(curRole < roleCount && roles[curRole].fallen)
              curRole++;
          }
          subState = 6;
          menuIndex = 0;
          targetIndex = 0;
        }
        else if(engine.isKeyPressed(4) || engine.isKeyPressed(4096))
        {
          // Target selection wraps at both ends. If the chosen enemy is dead, updateRoleTurn
          // replaces it with the first living one.
          if(targetIndex > 0)
            targetIndex--;
          else
            targetIndex = (byte)(enemyCount - 1);
        }
        else if(engine.isKeyPressed(256) || engine.isKeyPressed(8192))
        {
          if(targetIndex < enemyCount - 1)
            targetIndex++;
          else
            targetIndex = 0;
        }
        break;
      }
        
      case 1:
        if(engine.isKeyPressed(16) || engine.isKeyPressed(16384))
        {
          // Skill entries wrap within roleAnimCount. skill is fetched again so the hint and the
          // checks use the skill on show.
          if(skillIndex > 0)
            skillIndex--;
          else
            skillIndex = (byte)(roleAnimCount[curRole] - 1);
          roles[curRole].skill = GameManager.getInstance().getSkill(roles[curRole].skillBase + skillIndex, 1, true);
          hintTick = 0;
          hintScroll = 0;
        }
        else if(engine.isKeyPressed(64) || engine.isKeyPressed(32768))
        {
          if(skillIndex < roleAnimCount[curRole] - 1)
            skillIndex++;
          else
            skillIndex = 0;
          roles[curRole].skill = GameManager.getInstance().getSkill(roles[curRole].skillBase + skillIndex, 1, true);
          hintTick = 0;
          hintScroll = 0;
        }
        else if(engine.isKeyPressed(262144))
        {
          hintTick = 0;
          hintScroll = 0;
          subState = 6;
        }
        else if(engine.isKeyPressed(32) || engine.isKeyPressed(65536) || engine.isKeyPressed(131072))
        {
          // roleLevel is compared with requiredLevel, and mp with mpCost. A failure sets
          // a flag for a 21-frame hint. Attack (kind 0) and restrain (kind 2) skills go on to
          // enemy targeting, and other kinds go to role targeting. A nonzero magicId marks a
          // skill.
          if(roles[curRole].roleLevel >= roles[curRole].skill.requiredLevel)
          {
            if(roles[curRole].mp >= roles[curRole].skill.mpCost)
            {
              if(roles[curRole].skill.kind == 0)
                subState = 0;
              else if(roles[curRole].skill.kind == 2)
                subState = 0;
              else
              {
                targetRole = (byte)curRole;
                subState = 9;
              }
              // magicId becomes skillIndex + 10, the id form that setMagic and useMagic expect.
              roles[curRole].magicId = skillIndex + 10;
            }
            else
              innerPowerOk = false;
          }
          else
            levelOk = false;
        }
        break;
        
      case 3:
        if(engine.isKeyPressed(262144))
        {
          itemSelect = 0;
          subState = 6;
        }
        // itemCount is refreshed every frame from game.cards, because items get used up.
        itemCount = this.game.cards.size();
        // Up moves one row, but only when there are more than 6 items and the cursor is not in the
        // first row.
        if((engine.isKeyPressed(4096) || engine.isKeyPressed(4)) && itemCount > 0 && itemCount > 6)
        {
          if(itemSelect > 0)
          {
            if(itemSelect >= 6)
              itemSelect -= 6;
          }
          else
            itemSelect = 0;
        }
        // Down moves one row, or to the last item when less than a row remains: with 10 items and
        // the cursor at 5, it goes to 9.
        if((engine.isKeyPressed(8192) || engine.isKeyPressed(256)) && itemCount > 0)
        {
          if(itemSelect < itemCount - 1)
          {
            if(itemSelect <= itemCount - 1 - 6)
              itemSelect += 6;
            else
              itemSelect = itemCount - 1;
          }
          else
            itemSelect = itemCount - 1;
        }
        if((engine.isKeyPressed(16384) || engine.isKeyPressed(16)) && itemCount > 0)
        {
          if(itemSelect > 0)
            itemSelect--;
          else
            itemSelect = 0;
        }
        if((engine.isKeyPressed(32768) || engine.isKeyPressed(64)) && itemCount > 0 && itemSelect < itemCount - 1)
        {
          if(itemSelect < itemCount - 1)
            itemSelect++;
          else
            itemSelect = itemCount - 1;
        }
        // Confirm opens role targeting with the current role preselected; nothing is spent until
        // the target is confirmed.
        if((engine.isKeyPressed(65536) || engine.isKeyPressed(32) || engine.isKeyPressed(131072)) && itemCount > 0)
        {
          targetRole = (byte)curRole;
          subState = 8;
        }
        break;
        
      case 4:
        statusMenu.handleInput();
        break;
        
      case 5:
        // When the battle forbids escape, the message shows for 11 frames and then the action
        // strip returns.
        if(this.game.noEscape)
        {
          if(escapeTimer == 0)
            hintText = "本场战斗不能逃跑";
          escapeTimer++;
          if(escapeTimer > 10)
          {
            state = 1;
            subState = 6;
            escapeTimer = 0;
          }
          break;
        }
        // The escape roll is kept in game.escapeRoll until the attempt resolves, so it is drawn
        // once per attempt and reset to -1 afterwards.
        if(this.game.escapeRoll == -1)
        {
          this.game.escapeRoll = randomRange(0, 100);
          engine.log("逃跑概率数=" + this.game.escapeRoll);
        }
        if(this.game.escapeRoll < escapeThreshold)
        {
          hintText = "逃跑成功";
          // A successful escape walks the living roles right by moveStep per frame until the first
          // slot is 60 pixels past the right edge. From x 190 on a 240-pixel screen with moveStep
          // 10, that takes 11 frames. The battle is then left with backFromBattle set.
          if(firstRoleX < GameConfig.width + 60)
          {
            firstRoleX += moveStep;
            for(int idx = 0; idx < roleCount; idx++)
              if(!roles[idx].fallen)
                rolePos[idx][0] += moveStep;
            break;
          }
          this.game.showMenu = false;
          this.game.escaped = true;
          if(this.game.showDialog)
          {
            this.game.showDialog = false;
            AudioManager.getInstance().showDialog("请立即存档！未保存退出或者删除存档将丢失购买的道具！", true);
            AudioManager.getInstance().showNotice("系统提示：请立即存档，不存档退出游戏或程序意外终止会丢失购买的道具和服务 (打开属性菜单→系统→保存游戏)");
          }
          this.game.setViewMode((byte)4);
          this.game.firstLoad = true;
          this.game.backFromBattle = true;
          this.game.escapeRoll = -1;
          break;
        }
        // A failed escape shows its message for 11 frames and then goes to state 6, which hands
        // the turn to the enemies while any are alive.
        hintText = "逃跑失败";
        escapeTimer++;
        if(escapeTimer > 10)
        {
          state = 6;
          this.game.escapeRoll = -1;
          escapeTimer = 0;
        }
        break;
        
      case 6:
        if(engine.isKeyPressed(16) || engine.isKeyPressed(16384))
        {
          // Left and right work only once the previous slide has finished, and they wrap at both
          // ends.
          if(slideOffset == menuCellWidth)
          {
            menuIndex = (byte)(menuIndex > 0 ? menuIndex - 1 : menuActions.length - 1);
            slideOffset = 0;
            slideDir = 1;
          }
        }
        else if(engine.isKeyPressed(64) || engine.isKeyPressed(32768))
        {
          if(slideOffset == menuCellWidth)
          {
            menuIndex = (byte)(menuIndex < menuActions.length - 1 ? menuIndex + 1 : 0);
            slideOffset = 0;
            slideDir = 2;
          }
        }
        else if(engine.isKeyPressed(32) || engine.isKeyPressed(65536) || engine.isKeyPressed(131072))
        {
          // Confirm opens the chosen action. 0 is a plain attack with magicId 0, 1 opens the skill
          // strip on the first skill, 2 sends the finish popup and stays on the strip, 3 loads the
          // item images the first time, and 4 opens the status panel.
          skillIndex = 0;
          subState = menuActions[menuIndex];
          switch(subState)
          {
            case 0:
              roles[curRole].magicId = 0;
              break;
              
            case 1:
              roles[curRole].skill = GameManager.getInstance().getSkill(roles[curRole].skillBase + skillIndex, 1, true);
              break;
              
            case 2:
              subState = 6;
              billingPanel = new SendListener();
              popupType = 7;
              billingPanel.send(popupType);
              break;
              
            case 3:
              if(extraImagesPending)
              {
                extraImagesPending = false;
                loadMenuImages();
              }
              break;
              
            case 4:
              statusMenu = new GameCanvas();
              this.game.menuPage = 0;
              // menuActive stays true while the panel is open, and updateRoleTurn drops the
              // panel once it clears.
              this.game.menuActive = true;
              this.game.selectMenuPage(this.game.menuPage);
              statusMenu.open();
              break;
              
            default:
              break;
          }
          slideOffset = 0;
          slideDir = 0;
        }
        break;
        
      case 8:
        if(engine.isKeyPressed(4) || engine.isKeyPressed(4096))
        {
          if(targetRole > 0)
            targetRole--;
          else
            targetRole = (byte)(roleCount - 1);
        }
        else if(engine.isKeyPressed(256) || engine.isKeyPressed(8192))
        {
          if(targetRole < roleCount - 1)
            targetRole++;
          else
            targetRole = 0;
        }
        else if(engine.isKeyPressed(32) || engine.isKeyPressed(65536) || engine.isKeyPressed(131072))
        {
          if(this.game.cards.size() > 0)
          {
            // Type 3 items work only on fallen roles, and every other type only on living ones; a
            // mismatch shows the refusal hint and uses nothing.
            byte itemType = ((RoleData)this.game.cards.elementAt(itemSelect)).type;
            //类型3的物品只能用于已死亡的人物
            if(roles[targetRole].fallen && itemType != 3 || !roles[targetRole].fallen && itemType == 3)
            {
              itemUsable = false;
              break;
            }
            roles[curRole].itemTarget = targetRole;
            roles[curRole].commanded = true;
            roles[curRole].usingItem = true;
            int hpValue;
            int mpValue;
            int hpPercent;
            int mpPercent;
            if(itemType == 3)
            {
              roles[curRole].revivesTarget = true;
              hpValue = ((RoleData)this.game.cards.elementAt(itemSelect)).hpHeal;
              mpValue = ((RoleData)this.game.cards.elementAt(itemSelect)).mpHeal;
              hpPercent = ((RoleData)this.game.cards.elementAt(itemSelect)).hpHealPercent;
              mpPercent = ((RoleData)this.game.cards.elementAt(itemSelect)).mpHealPercent;
            }
            else
            {
              roles[curRole].revivesTarget = false;
              hpValue = ((RoleData)this.game.cards.elementAt(itemSelect)).hpHeal;
              mpValue = ((RoleData)this.game.cards.elementAt(itemSelect)).mpHeal;
              hpPercent = ((RoleData)this.game.cards.elementAt(itemSelect)).hpHealPercent;
              mpPercent = ((RoleData)this.game.cards.elementAt(itemSelect)).mpHealPercent;
            }
            // A flat amount wins over a percentage, and a percentage is taken of the target's
            // maximum: 30 percent of a maximum of 200 gives 60.
            if(hpValue != 0)
              roles[curRole].healHp = hpValue;
            else
              roles[curRole].healHp = this.game.getMaxHp(roles[targetRole]) * hpPercent / 100;
            if(mpValue != 0)
              roles[curRole].healMp = mpValue;
            else
              roles[curRole].healMp = this.game.getMaxMp(roles[targetRole]) * mpPercent / 100;
            // The item is spent now. usedItemId lets the round end give it back if this role's turn
            // ends without using it.
            roles[curRole].usedItemId = ((RoleData)this.game.cards.elementAt(itemSelect)).id;
            ((RoleData)this.game.cards.elementAt(itemSelect)).count--;
            // An emptied stack is removed, and the cursor steps back one so it stays on a valid
            // entry.
            if(((RoleData)this.game.cards.elementAt(itemSelect)).count <= 0)
            {
              this.game.cards.removeElementAt(itemSelect);
              itemCount = this.game.cards.size();
              if(itemSelect > 0)
                itemSelect--;
            }
            if(curRole < roleCount - 1)
            {
              curRole++;
              while(curRole < roleCount && roles[curRole].fallen)
                curRole++;
            }
            menuIndex = 0;
            subState = 6;
          }
        }
        else if(engine.isKeyPressed(262144))
        {
          subState = 3;
        }
        break;
        
      case 9:
        if(engine.isKeyPressed(4) || engine.isKeyPressed(4096))
        {
          if(targetRole > 0)
            targetRole--;
          else
            targetRole = (byte)(roleCount - 1);
        }
        else if(engine.isKeyPressed(256) || engine.isKeyPressed(8192))
        {
          if(targetRole < roleCount - 1)
            targetRole++;
          else
            targetRole = 0;
        }
        else if(engine.isKeyPressed(32) || engine.isKeyPressed(65536) || engine.isKeyPressed(131072))
        {
          // Heal skills need a living target; choosing a fallen one shows the refusal hint.
          if(!roles[targetRole].fallen)
          {
            roles[curRole].itemTarget = targetRole;
            roles[curRole].commanded = true;
            int healPercent = roles[curRole].skill.healPercent;
            roles[curRole].healHp = this.game.getMaxHp(roles[targetRole]) * healPercent / 100;
            engine.log("给" + roles[targetRole].nameA + "使用<" + roles[curRole].skill.name + ">增加HP" + healPercent + "%=" + roles[curRole].healHp);
            if(curRole < roleCount - 1)
            {
              curRole++;
              while(curRole < roleCount && roles[curRole].fallen)
                curRole++;
            }
            menuIndex = 0;
            subState = 6;
            break;
          }
          healTargetOk = false;
        }
        else if(engine.isKeyPressed(262144))
        {
          subState = 6;
        }
        break;
        
      default:
        break;
    }
  }
  
  /**
   * Per-frame work for state 1: the cursor animation, keeping the enemy target alive, running the
   * status panel, and ending the command phase once every role is commanded.
   */
  private void updateRoleTurn()
  {
    switch(subState)
    {                  
      case 0:
      {
        cursorAnim.advance(0);
        if(enemies[targetIndex].dead)
          for(byte idx = 0; idx < enemyCount; idx++)
            if(!enemies[idx].dead)
            {
              targetIndex = idx;
              break;
            }
          
        break;
      }
        
      case 4:
        if(!game.menuActive)
        {
          statusMenu = null;
          subState = 6;
        } else
          statusMenu.update();
        
        AudioManager.getInstance().update();
        break;
        
      case 6:
      {
        // Scans from the last slot, marking fallen roles commanded on the way; any living
        // uncommanded role stops the scan with -2. The loop ends at -1 only when all roles are
        // commanded, which starts the action phase with curRole at the first living role.
        int idx = roleCount - 1;
        for(; idx >= 0; idx--)
        {
          if(roles[idx].commanded)
            continue;
          if(roles[idx].fallen)
          {
            roles[idx].commanded = true;
            continue;
          }
          idx = -2;
          break;
        }
        if(idx == -1)
        {
          state = 2;
          curRole = 0;
          for(int idy = 0; idy < roleCount && roles[idy].fallen; idy++)
          {
            curRole++;
            System.out.println("ROLE_COMMAND:" + (curRole - 1) + "号人物死亡，跳转处理人物" + curRole);
          }
          
          this.engine.log("进入我方行动curBattleRole=" + curRole);
        }
        // The strip slide grows by a quarter cell per frame, so it completes in four frames.
        if(slideOffset < menuCellWidth)
        {        
          slideOffset += menuCellWidth / 4;
          if(slideOffset > menuCellWidth)
            slideOffset = menuCellWidth;
          
        }
        break;
      }
        
      case 8:
      case 9:
        cursorAnim.advance(0);
        break;
        
      default:
        break;
    }
  }

  /**
   * Runs state 2 one role at a time. A role walks or casts, its damage or healing is applied, and
   * drawAttackEffects sets turnFinished after the numbers fade, after which curRole moves on. When
   * no living role is unfinished, or no enemy is left, the round is reset and state 6 takes over.
   */
  private void updateAttacks()
  {
    // remaining ends at -1 if some living role has not finished, and at 0 if none is left.
    int remaining = roleCount;
    for(; remaining > 0; remaining--)
    {
      if(roles[remaining - 1].turnFinished)
        continue;
      if(roles[remaining - 1].fallen)
        continue;
      remaining = -1;
      break;
    }
    
    // The next role acts only while an enemy lives; with none left, the round ends early.
    if((roles[curRole].fallen || roles[curRole].turnFinished) && remaining != 0 && curRole < roleCount - 1)
    {
      int idy = 0;
      for(int idz = 0; idz < enemyCount; idz++)
        if(!enemies[idz].dead)
          idy++;
        
      if(idy != 0)
      {
        curRole++;
        turnMarker.play(0, 0);
        System.out.println("处理下一个人物" + curRole);
      } 
      else
      {
        remaining = 0;
      }
    }
    if(remaining == 0)
    {
      System.out.println("c1==0");
      // Round end for roles. An item whose user never finished is given back, per-turn flags are
      // cleared and poses restarted. A fallen role marked active by a revive item stands up here,
      // and saved home positions are restored.
      for(int idw = 0; idw < roleCount; idw++)
      {
        if(!roles[idw].fallen)
        {
          if(!roles[idw].turnFinished && roles[idw].usingItem)
            game.addCard(roles[idw].usedItemId, 1, true);
         
          roleAnimState[idw] = 0;
          roles[idw].paused = false;
          roles[idw].commanded = false;
          roles[idw].actionDone = false;
          roles[idw].turnFlag = false;
          roles[idw].turnFinished = false;
          roles[idw].usingItem = false;
          roles[idw].damageReady = false;
          roles[idw].showDamage = false;
          roles[idw].damageRise = 0;
          roles[idw].targetRole = 0;
          roles[idw].direction = -1;
          roles[idw].magicId = 0;
          roleAnims[idw].play(3, 0);
          roleAnims[idw].play(8, 0);
          roleAnims[idw].play(9, 0);
          roleAnims[idw].play(10, 0);
          if(!roles[idw].nameA.equals(Names.roleNames[2]))
            roleAnims[idw].play(11, 0);
        } 
        else if(roles[idw].active)
        {
          roles[idw].active = false;
          roles[idw].fallen = false;
          roles[idw].commanded = false;
          roles[idw].actionDone = false;
          roles[idw].turnFlag = false;
          
          this.engine.log("人物" + idw + "复活isDead=false");
        }
        if(roleSavedX[idw] != 0 && roleSavedY[idw] != 0)
        {
          rolePos[idw][0] = roleSavedX[idw];
          rolePos[idw][1] = roleSavedY[idw];
          roleSavedX[idw] = 0;
          roleSavedY[idw] = 0;
        }      
      }
      state = 6;
      curRole = 0;
      
    } 
    else
    {
      // If the chosen enemy died before this role struck, the first living enemy becomes the
      // target and the walk step is recomputed as in handleRoleCommand.
      if(enemies[roles[curRole].targetRole].dead && !roles[curRole].showDamage)
      {
        for(int idx = 0; idx < enemyCount; idx++)
          if(!enemies[idx].dead)
          {         
            this.engine.log("攻击的怪物" + roles[curRole].targetRole + "已死亡，更改目标为" + idx);
            roles[curRole].targetRole = idx;
            roles[curRole].startX = enemyPos[idx][0];
            roles[curRole].startY = enemyPos[idx][1];
            int divisor = (rolePos[curRole][0] - roles[curRole].startX - 50) / moveStep;
            int abs = Math.abs(rolePos[curRole][1] - roles[curRole].startY);
            if(divisor == 0)
            {
              roles[curRole].tileWidth = 0;
              this.engine.log("除数为0！");
              break;
            }           
            roles[curRole].tileWidth = abs / divisor;
            break;
          }
      }
      // Item use plays pose 8. When it ends, the target is healed, with HP capped at getMaxHp and
      // MP capped at getMaxMp. A revive item marks the target active, and the round end brings
      // it back. magicMark starts the bubble and the numbers.
      if(roles[curRole].usingItem)
      {
        if(!roles[curRole].actionDone)
        {
          roleAnimState[curRole] = 8;
          if(roleAnimState[curRole] == 8 && roleAnims[curRole].isFinished(8))
          {
            roleAnimState[curRole] = 0;
            roles[curRole].actionDone = true;
            roles[curRole].magicMark = true;
            if(roles[curRole].revivesTarget)
            {
              roleAnimState[roles[curRole].itemTarget] = 0;
              roles[roles[curRole].itemTarget].active = true;
            }
            this.engine.log("嗑药回复HP+" + roles[curRole].healHp);
            roles[roles[curRole].itemTarget].hp += roles[curRole].healHp;
            if(roles[roles[curRole].itemTarget].hp > game.getMaxHp(roles[roles[curRole].itemTarget]))
              roles[roles[curRole].itemTarget].hp = game.getMaxHp(roles[roles[curRole].itemTarget]);
            this.engine.log("嗑药回复MP+" + roles[curRole].healMp);
            roles[roles[curRole].itemTarget].mp += roles[curRole].healMp;
            if(roles[roles[curRole].itemTarget].mp > game.getMaxMp(roles[roles[curRole].itemTarget]))
              roles[roles[curRole].itemTarget].mp = game.getMaxMp(roles[roles[curRole].itemTarget]);
          }
        } else
          roleAnimState[curRole] = 0;
      }
      else if(!roles[curRole].fallen)
      {
        if(roles[curRole].magicId == 0)
        {
          // A plain attack walks left by moveStep until within 50 pixels of the target, stepping y
          // toward it. Once the role passes width - spacing, the camera follows by the overshoot,
          // at most moveStep per frame.
          if(rolePos[curRole][0] > roles[curRole].startX + 50 && !roles[curRole].actionDone)
          {
            rolePos[curRole][0] -= moveStep;
            if(rolePos[curRole][0] < GameConfig.width - GameConfig.spacing)
              if(GameConfig.width - GameConfig.spacing - rolePos[curRole][0] >= moveStep)
                scrollX += moveStep;
              else
                scrollX += (GameConfig.width - GameConfig.spacing) - rolePos[curRole][0];
            if(rolePos[curRole][1] > roles[curRole].startY)
            {
              rolePos[curRole][1] -= roles[curRole].tileWidth;
              if(rolePos[curRole][1] < roles[curRole].startY)
                rolePos[curRole][1] = roles[curRole].startY;
            } 
            else if(rolePos[curRole][1] < roles[curRole].startY)
            {
              rolePos[curRole][1] += roles[curRole].tileWidth;
              if(rolePos[curRole][1] > roles[curRole].startY)
                rolePos[curRole][1] = roles[curRole].startY;
            }
            roles[curRole].paused = false;
            roleAnimState[curRole] = 1;
          } 
          else
          {
            roles[curRole].actionDone = true;
          }
        }
        else if(roles[curRole].skill.kind == 0)//攻击技能
        {
        if(roles[curRole].skill.scope == 0)//单体攻击
         {
          if(roles[curRole].skill.mode == 1)//移动型处理
          {
              if(rolePos[curRole][0] > roles[curRole].startX + 50 && !roles[curRole].actionDone)
              {
                // Moving skills start rain and a flash on frame 0, wait through frames 1 to 10,
                // and walk from frame 11.
                if(waitTicks == 0)
                {
                  setRain(true);
                  flashing = true;
                } 
                else
                if(waitTicks > 10)
                {
                  rolePos[curRole][0] -= moveStep;
                  if(rolePos[curRole][0] < GameConfig.width - GameConfig.spacing)
                  
                    if(GameConfig.width - GameConfig.spacing - rolePos[curRole][0] >= moveStep)
                      scrollX += moveStep;
                    else
                      scrollX += (GameConfig.width - GameConfig.spacing) - rolePos[curRole][0];
                  
                  if(rolePos[curRole][1] > roles[curRole].startY)
                  {
                    rolePos[curRole][1] -= roles[curRole].tileWidth;
                    if(rolePos[curRole][1] < roles[curRole].startY)
                      rolePos[curRole][1] = roles[curRole].startY;
                    
                  } 
                  else
                  if(rolePos[curRole][1] < roles[curRole].startY)
                  {
                    rolePos[curRole][1] += roles[curRole].tileWidth;
                    if(rolePos[curRole][1] > roles[curRole].startY)
                      rolePos[curRole][1] = roles[curRole].startY;
                    
                  }
                  roles[curRole].paused = false;
                  roleAnimState[curRole] = 1;
                }
                waitTicks++;
              } 
              else
              {
                roles[curRole].actionDone = true;
              }
            }
            else if(!roles[curRole].actionDone)// 动画型攻击
            {
              // Cast skills play pose 9 and, when it ends, call setMagic; actionDone prevents a
              // second call.
              roleAnimState[curRole] = 9;
              if(roleAnimState[curRole] == 9 && roleAnims[curRole].isFinished(9))
              {
                roleAnimState[curRole] = 0;
                roles[curRole].actionDone = true;               
                setMagic(roles[curRole].magicId);
              }
            }
            else 
            {
              roleAnimState[curRole] = 0;
            }
          }
          else if(roles[curRole].skill.scope == 1)//群体攻击
         {
          if(roles[curRole].skill.mode == 1)//移动型处理
          {
              // Group moving skills walk toward the middle enemy, enemyCount / 2, which is index 1
              // for both three and two enemies.
              if(rolePos[curRole][0] > enemyPos[enemyCount / 2][0] + 50 && !roles[curRole].actionDone)
              {
                if(waitTicks == 0)
                {
                  setRain(true);
                  flashing = true;
                } 
                else
                if(waitTicks > 10)
                {
                  rolePos[curRole][0] -= moveStep;
                  if(rolePos[curRole][0] < GameConfig.width - GameConfig.spacing)
                  
                    if(GameConfig.width - GameConfig.spacing - rolePos[curRole][0] >= moveStep)
                      scrollX += moveStep;
                    else
                      scrollX += (GameConfig.width - GameConfig.spacing) - rolePos[curRole][0];
                  
                  if(rolePos[curRole][1] > enemyPos[enemyCount / 2][1])
                  {
                    rolePos[curRole][1] -= roles[curRole].tileWidth;
                    if(rolePos[curRole][1] < enemyPos[enemyCount / 2][1])
                      rolePos[curRole][1] = enemyPos[enemyCount / 2][1];
                    
                  } 
                  else
                  if(rolePos[curRole][1] < enemyPos[enemyCount / 2][1])
                  {
                    rolePos[curRole][1] += roles[curRole].tileWidth;
                    if(rolePos[curRole][1] > enemyPos[enemyCount / 2][1])
                      rolePos[curRole][1] = enemyPos[enemyCount / 2][1];
                    
                  }
                  roles[curRole].paused = false;
                  roleAnimState[curRole] = 1;
                }
                waitTicks++;
              } else
              {
                roles[curRole].actionDone = true;
              }
            }
              else if(!roles[curRole].actionDone)
            {
              roleAnimState[curRole] = 9;
              if(roleAnimState[curRole] == 9 && roleAnims[curRole].isFinished(9))
              {
                roleAnimState[curRole] = 0;
                roles[curRole].actionDone = true;
                
                setMagic(roles[curRole].magicId);
              }
            }
            else 
            {
              roleAnimState[curRole] = 0;
            }
          }
        }
        else if(roles[curRole].skill.kind == 1)//回复技能
        {
          if(roles[curRole].skill.scope == 0)//单体回复
          {
          // A heal lands when pose 9 ends. HP is capped at the maximum, and the MP cost is paid
          // here.
          if(!roles[curRole].actionDone)
          {
            roleAnimState[curRole] = 9;
            if(roleAnimState[curRole] == 9 && roleAnims[curRole].isFinished(9))
            {
              roleAnimState[curRole] = 0;
              roles[curRole].actionDone = true;
              roles[curRole].magicMark = true;
              
              this.engine.log("技能回复HP+" + roles[curRole].healHp);
              roles[roles[curRole].itemTarget].hp += roles[curRole].healHp;
              if(roles[roles[curRole].itemTarget].hp > game.getMaxHp(roles[roles[curRole].itemTarget]))
                roles[roles[curRole].itemTarget].hp = game.getMaxHp(roles[roles[curRole].itemTarget]);
                
              if(roles[curRole].magicId != 0)
                roles[curRole].mp -= roles[curRole].skill.mpCost;
            }
          }
          else
          {
            roleAnimState[curRole] = 0;
          }
        }
          else if(roles[curRole].skill.scope == 1)//群体回复
        {
          if(!roles[curRole].actionDone)
          {
            roleAnimState[curRole] = 9;
            if(roleAnimState[curRole] == 9 && roleAnims[curRole].isFinished(9))
            {
              roleAnimState[curRole] = 0;
              roles[curRole].actionDone = true;
              roles[curRole].magicMark = true;
             
              // Group heals give every living role the same share of its own maximum: 25 percent
              // of 160 is 40. healHp is stored on each role for the floating numbers.
              for(int idx = 0; idx < roleCount; idx++)
                if(!roles[idx].fallen)
                {
                  int heal = (game.getMaxHp(roles[idx]) * roles[curRole].skill.healPercent) / 100;
                  this.engine.log("给" + roles[idx].nameA + "使用<" + roles[curRole].skill.name + ">增加HP=" + heal);
                  roles[idx].healHp = heal;
                  roles[idx].healMp = 0;
                  roles[idx].hp += heal;
                  if(roles[idx].hp > game.getMaxHp(roles[idx]))
                    roles[idx].hp = game.getMaxHp(roles[idx]);
                    
                  
                }
              if(roles[curRole].magicId != 0)
                roles[curRole].mp -= roles[curRole].skill.mpCost;
            }
          }
          else
          {
            roleAnimState[curRole] = 0;
          }
        }
      }
      else if(roles[curRole].skill.kind == 2)//限制技能
    {
       // Restrain marks the target restrained with its turn done, so updateEnemyTurn skips it.
       // stuck on the role lets drawAttackEffects finish the turn after 16 frames.
       if(!roles[curRole].actionDone)
          {
            roleAnimState[curRole] = 9;
            if(roleAnimState[curRole] == 9 && roleAnims[curRole].isFinished(9))
            {
              roleAnimState[curRole] = 0;
              roles[curRole].actionDone = true;
              
              this.engine.log("限制敌人" + roles[curRole].targetRole + "下回合无法出手");
              enemies[roles[curRole].targetRole].restrained = true;
              enemies[roles[curRole].targetRole].turnDone = true;
              roles[curRole].stuck = true;
              if(roles[curRole].magicId != 0)
                roles[curRole].mp -= roles[curRole].skill.mpCost;
            }
          }
          else
          {
            roleAnimState[curRole] = 0;
          }
          
        }
      }
      if(roles[curRole].actionDone && !roles[curRole].usingItem)
      {
        // The hit roll is taken once per attack; direction -1 means not rolled. A roll of 0..99
        // below getCrit sets critical, which marks a 1.5x hit drawn with the skill digits.
        if(roles[curRole].magicId == 0)
        {
          if(roles[curRole].direction == -1)
            roles[curRole].direction = randomRange(1,Integer.MAX_VALUE)%100; 
          if(roles[curRole].direction < game.getCrit(roles[curRole]))
          {
            roles[curRole].critical = true;
          } 
          else
          {
            roles[curRole].critical = false;
          }
          roleAnimState[curRole] = 3;
        } 
        else if(roles[curRole].skill.kind == 0)
        {
          // Moving skills show their magicId pose, and cast skills run their overlay through
          // useMagic.
          if(roles[curRole].skill.mode == 1)
            roleAnimState[curRole] = (byte)roles[curRole].magicId;
          else
            useMagic(roles[curRole].magicId);
          
        }
        // The screen shakes when the skill animation reaches triggerFrame; a triggerFrame of 0 or
        // less never shakes.
        if(roles[curRole].magicId != 0 && roles[curRole].skill.kind == 0)//到达指定帧时触发震屏
        {
          int idx1 = 0;
          if(roles[curRole].skill.mode == 1)
            idx1 = roleAnims[curRole].frameOf(roleAnimState[curRole]);
          else if(roles[curRole].skill.mode == 0)
            idx1 = roleSkillAnims[curRole][magicMode].frameOf(0);
          if(idx1 == roles[curRole].skill.triggerFrame && roles[curRole].skill.triggerFrame > 0)
            startShake(roles[curRole].skill.shakeDuration, 0);
         
            
        }
        // Once the strike pose ends, the role turns back with pose 2 and damage is applied. The
        // strike pose is set again on each later frame, so this branch repeats during the walk
        // back; only the first applyDamage call hurts, because it zeroes damageOut.
        if((roleAnimState[curRole] == 3 && roleAnims[curRole].isFinished(3)) || (roles[curRole].magicId != 0 && roleAnimState[curRole] == roles[curRole].magicId && roleAnims[curRole].isFinished(roles[curRole].magicId)))
        {
          roleAnimState[curRole] = 2;
          applyDamage();
          if(rolePos[curRole][0] < roleSavedX[curRole])
          {
            rolePos[curRole][0] += moveStep;
            if(scrollX > 0)
            {
              scrollX -= moveStep;
              if(scrollX <= 0)
                scrollX = 0;
            }
            if(rolePos[curRole][1] > roleSavedY[curRole])
            {
              rolePos[curRole][1] -= roles[curRole].tileWidth;
              if(rolePos[curRole][1] < roleSavedY[curRole])
                rolePos[curRole][1] = roleSavedY[curRole];
              
            } else
            if(rolePos[curRole][1] < roleSavedY[curRole])
            {
              rolePos[curRole][1] += roles[curRole].tileWidth;
              if(rolePos[curRole][1] > roleSavedY[curRole])
                rolePos[curRole][1] = roleSavedY[curRole];
              
            }
          } 
          else
          {
            // Once home, the rain ends, waitTicks resets and the role goes back to pose 0.
            setRain(false);
            waitTicks = 0;
            roleAnimState[curRole] = 0;
          }
        } 
        else
        {
          if(roles[curRole].magicId == 0)
            enemyAnimState[roles[curRole].targetRole] = 4;
          else
          if(roles[curRole].skill.kind == 0)
          {
            if(roles[curRole].skill.scope == 0)
            {
              if(roles[curRole].skill.mode == 1)
                enemyAnimState[roles[curRole].targetRole] = 4;
              
            } 
            else
            {
              for(int idx = 0; idx < enemyCount; idx++)
                if(!enemies[idx].dead && roles[curRole].skill.mode == 1)
                  enemyAnimState[idx] = 4;
              
            }
          }     
          // Damage is rolled once per round, because damageReady is cleared only at round end. A
          // 10 to 20 percent bonus is added, then a factor of 1.5 on a critical: base 40 with a
          // roll of 15 gives 46, or 69 on a critical. Attack skills instead take damagePercent of
          // the non-critical value: 46 at 150 percent gives 69.
          if(!roles[curRole].damageReady)
          {
            int base = game.calcDamageToEnemy(enemies[roles[curRole].targetRole], roles[curRole]);
            int damage = base * (DrawUtil.randomRange(10, 20) + 100) / 100;
            if(roles[curRole].critical)
              roles[curRole].damageOut = (damage * 15) / 10;
            else
              roles[curRole].damageOut = damage;
              
            this.engine.log("基础伤害=" + roles[curRole].damageOut);
            if(roles[curRole].magicId != 0 && roles[curRole].skill.kind == 0)
            {
              roles[curRole].damageOut = (damage * roles[curRole].skill.damagePercent) / 100;
              this.engine.log("造成的技能伤害=" + roles[curRole].damageOut + "(" + damage + "×" + roles[curRole].skill.damagePercent + "%)");
            }
            roles[curRole].damageTotal = roles[curRole].damageOut;
            roles[curRole].damageReady = true;
          }
        }
      }
    }
  }
  
  /**
   * Runs state 3 one enemy at a time, in the same pattern as updateAttacks: pick a target, attack
   * or cast, apply damage, wait for drawEnemyEffects to set turnDone, then move on. When no living
   * enemy is left unfinished, or no role is left, the enemy round is reset and state 6 takes over.
   */
  private void updateEnemyTurn()
  {
    int idx = enemyCount;
    for(; idx > 0; idx--)
    {
      if(enemies[idx - 1].turnDone)
        continue;
      if(enemies[idx - 1].dead)
        continue;
      idx = -1;
      break;
    }

    // The next enemy acts only while a role lives.
    if(enemies[curEnemy].turnDone && idx != 0)
    {
      int idy = 0;
      for(int idz = 0; idz < roleCount; idz++)
        if(!roles[idz].fallen)
          idy++;
        
      if(idy != 0)
      {
        curEnemy++;
        turnMarker.play(0, 0);
        System.out.println("处理下一个怪物" + curEnemy);
      } 
      else{
        idx = 0;
        this.engine.log("玩家全部死亡");
      }
    }
    // At round end, -1 in targetRole, action, skillRoll and roll means not chosen yet. Restrain
    // marks are also cleared.
    if(idx == 0 && enemies[curEnemy].turnDone) 
    {
      System.out.println("c==0");
      // Round end for enemies: flags are cleared, poses restarted and home positions restored.
      for(int idw = 0; idw < enemyCount; idw++)
      {
        if(!enemies[idw].dead)
        {
          enemyAnimState[idw] = 0;
          enemies[idw].acted = false;
          enemies[idw].moveDone = false;
          enemies[idw].turnDone = false;
          enemies[idw].flipped = false;
          enemies[idw].damageSet = false;
          enemies[idw].targetRole = -1;
          enemies[idw].damageFlag = false;
          enemies[idw].dodged = false;
          enemies[idw].restrained = false;
          if(enemies[idw].skills.length > 0)
            enemyAnims[idw].play(5, 0);
          
          enemyAnims[idw].play(3, 0);
          enemies[idw].action = -1;
          enemies[idw].skillRoll = -1;
          enemies[idw].roll = -1;
          enemies[idw].liftY = 0;
        }
        if(enemySavedX[idw] != 0 && enemySavedY[idw] != 0)
        {
          enemyPos[idw][0] = enemySavedX[idw];
          enemyPos[idw][1] = enemySavedY[idw];
          enemySavedX[idw] = 0;
          enemySavedY[idw] = 0;
        }
     }

      // battleReady is false at this point, so state 6 checks the roles next.
      state = 6;
      curEnemy = 0;
    } 
    else     
    if(!enemies[curEnemy].dead && !enemies[curEnemy].restrained)
    {
      // The target is a random role, redrawn until it is one that has not fallen.
      if(enemies[curEnemy].targetRole == -1)
      {
        enemies[curEnemy].targetRole = DrawUtil.randomRange(0, roleCount - 1);
        while(roles[enemies[curEnemy].targetRole].fallen) 
          enemies[curEnemy].targetRole = DrawUtil.randomRange(0, roleCount - 1);
   
      }
      // An enemy with skills uses one when its 0..99 roll is below enemySkillChance (20), which
      // is about one turn in five. The roll is kept for the whole turn.
      if(enemies[curEnemy].skills.length > 0)
      {
        if(enemies[curEnemy].action == -1)
        {
          if(enemies[curEnemy].skillRoll == -1)
            enemies[curEnemy].skillRoll = randomRange(0, Integer.MAX_VALUE) % 100;
          
          if(enemies[curEnemy].skillRoll < enemySkillChance)
          {
            enemies[curEnemy].action = 1;
            this.engine.log("敌人发动技能攻击");
          } else
          {
            enemies[curEnemy].action = 0;
          }
        }
      } else
      {
        enemies[curEnemy].action = 0;
      }
      if(enemies[curEnemy].action == 0)
      {
        // The home position and the walk are set up on the first frame only; a saved x and y of 0
        // means not set yet. stepY uses a 60-pixel stop distance in its divisor, while the walk
        // itself stops 50 pixels short.
        if(enemySavedX[curEnemy] == 0 && enemySavedY[curEnemy] == 0)
        {
          enemySavedX[curEnemy] = enemyPos[curEnemy][0];
          enemySavedY[curEnemy] = enemyPos[curEnemy][1];
          enemies[curEnemy].targetX = rolePos[enemies[curEnemy].targetRole][0];
          enemies[curEnemy].targetY = rolePos[enemies[curEnemy].targetRole][1];
          int base1 = (enemies[curEnemy].targetX - enemyPos[curEnemy][0] - 60) / moveStep;
          if(base1 == 0)
            enemies[curEnemy].stepY = 0;
          else
            enemies[curEnemy].stepY = Math.abs((enemies[curEnemy].targetY - enemyPos[curEnemy][1]) / base1);
        }
        // The enemy walks right until 50 pixels short of the target. Past GameConfig.spacing, the
        // camera moves left by the overshoot, at most moveStep per frame.
        if(enemyPos[curEnemy][0] < enemies[curEnemy].targetX - 50 && !enemies[curEnemy].acted)
        {
          enemyPos[curEnemy][0] += moveStep;
          if(enemyPos[curEnemy][0] > GameConfig.spacing)
            if(enemyPos[curEnemy][0] - GameConfig.spacing >= moveStep)
              scrollX -= moveStep;
            else
              scrollX -= enemyPos[curEnemy][0] - GameConfig.spacing;
          
          if(enemyPos[curEnemy][1] > enemies[curEnemy].targetY)
          {
            enemyPos[curEnemy][1] -= enemies[curEnemy].stepY;
            if(enemyPos[curEnemy][1] < enemies[curEnemy].targetY)
              enemyPos[curEnemy][1] = enemies[curEnemy].targetY;
          } 
          else if(enemyPos[curEnemy][1] < enemies[curEnemy].targetY)
          {
            enemyPos[curEnemy][1] += enemies[curEnemy].stepY;
            if(enemyPos[curEnemy][1] > enemies[curEnemy].targetY)
              enemyPos[curEnemy][1] = enemies[curEnemy].targetY;
          }
          enemyAnimState[curEnemy] = 1;
        } 
        else
        {
          if(enemies[curEnemy].roll == -1)
          {
            // The dodge roll is 0..99. Below the target's getAgility the attack is dodged: the
            // target steps 30 px right, its old x is saved in roleSavedX, and a miss is shown
            // instead of damage.
            enemies[curEnemy].roll = randomRange(1, Integer.MAX_VALUE)%100;
            if(enemies[curEnemy].roll < game.getAgility(roles[enemies[curEnemy].targetRole]))
            {
              enemies[curEnemy].dodged = true;
              roleSavedX[enemies[curEnemy].targetRole] = rolePos[enemies[curEnemy].targetRole][0];
              rolePos[enemies[curEnemy].targetRole][0] += 30;
            }
          }
          enemyAnimState[curEnemy] = 3;
          enemies[curEnemy].acted = true;
          // When the strike pose ends, the stored damage is applied once, since damage is then
          // zeroed, and damageFlag starts the numbers. A role at 0 HP or less is clamped to 0, its
          // MP is set to 0, and it falls.
          if(enemyAnims[curEnemy].isFinished(3))
          {
            if(!enemies[curEnemy].dodged)
            {
              if(enemies[curEnemy].damage != 0)
              {
                roles[enemies[curEnemy].targetRole].hp  = roles[enemies[curEnemy].targetRole].hp  - enemies[curEnemy].damage;
                System.out.println(curEnemy + "号怪物对" + enemies[curEnemy].targetRole + "号人物造成伤害===" + enemies[curEnemy].damage);
                
                enemies[curEnemy].damage = 0;
                enemies[curEnemy].damageFlag = true;

              }
              if(roles[enemies[curEnemy].targetRole].hp  > 0)
              {
                roleAnimState[enemies[curEnemy].targetRole] = 0;
              }
              else
              {
                if(roles[enemies[curEnemy].targetRole].hp  < 0)
                  roles[enemies[curEnemy].targetRole].hp  = 0;
                roles[enemies[curEnemy].targetRole].mp  = 0;
                roleAnimState[enemies[curEnemy].targetRole] = 5;
                roles[enemies[curEnemy].targetRole].fallen = true;
                roles[enemies[curEnemy].targetRole].commanded = false;
                
                this.engine.log(enemies[curEnemy].targetRole + "号人物死亡");
              }
            } else
            {
              // On a dodge, the target returns to its saved x once the miss has shown for more
              // than 10 frames, and missShown starts the miss image.
              if(enemies[curEnemy].animTimer > 10)
                rolePos[enemies[curEnemy].targetRole][0] = roleSavedX[enemies[curEnemy].targetRole];
                 
              enemies[curEnemy].missShown = true;
            }
            // The enemy then walks back home while the camera returns toward 0, and moveDone marks
            // its arrival.
            if(enemyPos[curEnemy][0] > enemySavedX[curEnemy] && !enemies[curEnemy].moveDone)
            {
              enemyAnimState[curEnemy] = 2;
              enemyPos[curEnemy][0] -= moveStep;
              if(scrollX < 0)
              {
                scrollX += moveStep;
                if(scrollX >= 0)
                  scrollX = 0;
              }
              if(enemyPos[curEnemy][1] > enemySavedY[curEnemy])
              {
                enemyPos[curEnemy][1] -= enemies[curEnemy].stepY;
                if(enemyPos[curEnemy][1] < enemySavedY[curEnemy])
                  enemyPos[curEnemy][1] = enemySavedY[curEnemy];
              } 
              else if(enemyPos[curEnemy][1] < enemySavedY[curEnemy])
              {
                enemyPos[curEnemy][1] += enemies[curEnemy].stepY;
                if(enemyPos[curEnemy][1] > enemySavedY[curEnemy])
                  enemyPos[curEnemy][1] = enemySavedY[curEnemy];
              }
            } else
            {
              enemyAnimState[curEnemy] = 0;
              enemies[curEnemy].moveDone = true;
            }
          }
          else
          {
            if(!enemies[curEnemy].dodged)
              roleAnimState[enemies[curEnemy].targetRole] = 4;
            // While the strike plays, damage is computed every frame but stored only the first
            // time: base plus 5 to 10 percent, so 30 becomes 31 to 33.
            int base = game.calcDamageToActor(roles[enemies[curEnemy].targetRole], enemies[curEnemy]);
            int damage = base * (DrawUtil.randomRange(5, 10) + 100) / 100;
            if(!enemies[curEnemy].damageSet)
            {
              enemies[curEnemy].damage = damage;
              enemies[curEnemy].shownDamage = enemies[curEnemy].damage;
              enemies[curEnemy].damageSet = true;
            }
          }
        }
      } else
      if(enemies[curEnemy].action == 1)
      {
        // Magic plays pose 5, then calls setMagic(-1). useMagic(-1) then waits for the overlay to
        // end and hits every living role. Magic damage is twice the melee value: base 30 with an 8
        // percent bonus gives 32, stored as 64.
        if(!enemies[curEnemy].acted)
        {
          enemyAnimState[curEnemy] = 5;
          if(enemyAnimState[curEnemy] == 5 && enemyAnims[curEnemy].isFinished(5))
          {
            enemyAnimState[curEnemy] = 0;
            enemies[curEnemy].acted = true;
            setMagic(-1);
          }
        } else
        {
          enemyAnimState[curEnemy] = 0;
          useMagic(-1);
          int base2 = game.calcDamageToActor(roles[enemies[curEnemy].targetRole], enemies[curEnemy]);
          int damage = base2 * (DrawUtil.randomRange(5, 10) + 100) / 100;
          if(!enemies[curEnemy].damageSet)
          {
            enemies[curEnemy].damage = damage * 2;
            enemies[curEnemy].shownDamage = enemies[curEnemy].damage;
            enemies[curEnemy].damageSet = true;
          }
        }
      }
    } 
    else if(curEnemy < enemyCount)
    {
      // A dead or restrained enemy is skipped; a restrained one already has turnDone set.
      curEnemy++;
    }
  }

  /**
   * Decides what follows a round. With battleReady true it checks the enemies: any living one
   * hands them the turn (state 3), and none means victory (state 4). With battleReady false it
   * checks the roles: any living one starts a command phase, and none means defeat.
   */
  private void checkBattleEnd()
  {
    if(battleReady)
    {
      int idx;
      for(idx = enemyCount - 1; idx >= 0; idx--)
      {
        if(enemies[idx].dead)
          continue;
        else
        {
          state = 3;
          battleReady = false;
          break;
        }
      }

      if(idx == -1)
      {
        finishBattle();
        state = 4;
        
        if(game.musicOn && game.battleOver)
        {
          this.engine.stopMusic();
          this.engine.log("载入游戏胜利音乐(/sound/win.mid)");
          this.engine.playMusic("/sound/win.mid", 0);
        }
      }
    } else
    {
      int idx = roleCount - 1;
      for(; idx >= 0; idx--)
      {
        if(roles[idx].fallen)
          continue;
        
        state = 1;
        subState = 6;
        battleReady = true;
        int idy = 0;
        curRole = 0;
        while(idy < roleCount && roles[idy].fallen) 
        {
          idy++;
          curRole++;
          System.out.println("PAUSE:" + (curRole - 1) + "号人物死亡，跳转处理人物" + curRole);
        }
        break;
      }
      if(idx == -1)
      {
        // On defeat, loadMode 2 and 3 offer a revive: the paid popup (state 7) when activated, the
        // free prompt (state 9) otherwise. Other modes go straight to the defeat screen.
        if(GameManager.loadMode != 3 && GameManager.loadMode != 2)
        {
          state = 5;
        }
        else if(game.activated){
          state = 7;
        }else
          state = 9;
      }
    }
  turnMarker.play(0, 0);
}

  /**
   * Runs the skill overlay set up by setMagic, once per frame. Damage lands when the relevant
   * animation finishes, and clearing trapped then stops drawSkillEffects and keeps the damage from
   * landing twice.
   */
  private void useMagic(int magicId)
  {
    if(magicId == -1)
    {
      // Enemy magic hits the party when the borrowed animation ends, and the animation is then
      // reset.
      if(roles[mainRoleIndex].trapped && roleSkillAnims[mainRoleIndex][magicMode].isFinished(magicPhase))
      {
        roles[mainRoleIndex].trapped = false;
        attackAll = false;
        applyMagicDamage();
        roleSkillAnims[mainRoleIndex][magicMode].play(0, 0);
      }      
    } else
    if(roles[curRole].nameA.equals(Names.roleNames[0]))
    {
      switch(magicId)
      {
        case 12:
        case 13:
          if(roles[curRole].trapped && roleSkillAnims[curRole][magicMode].isFinished(magicPhase))
          {
            roles[curRole].trapped = false;
            applyDamage();
            roleSkillAnims[curRole][magicMode].play(0, 0);
          }
          break;

        // Full-screen skill: the wipe closes by width / 7 per frame, taking 7 or 8 frames, and
        // then sets screenBlack. When phase 0 ends, damage lands and both phases restart. Once the
        // phase on the blackened screen finishes, the field returns and the overlay moves to lane
        // 1.
        case 14:
          if(!screenBlack)
          {
            if(screenFading)
            {
              wipeX -= GameConfig.width / 7;
              if(wipeX <= 0)
              {
                screenBlack = true;
                screenFading = false;
              }
            }
            if(roles[curRole].trapped && roleSkillAnims[curRole][magicMode].isFinished(0))
            {
              roles[curRole].trapped = false;
              applyDamage();
              roleSkillAnims[curRole][magicMode].play(0, 0);
              roleSkillAnims[curRole][magicMode].play(1, 0);
            }
          } else
          if(roleSkillAnims[curRole][magicMode].isFinished(magicPhase))
          {            
            screenBlack = false;
            magicPhase = 0;
            magicTargetX = LevelConfig.lanes[1][0];
            magicTargetY = LevelConfig.lanes[1][1];
          }
          break;
      }
    } else
    if(roles[curRole].nameA.equals(Names.roleNames[1]))
    {
      switch(magicId)
      {
        case 12:
        case 13:
          if(roles[curRole].trapped && roleSkillAnims[curRole][magicMode].isFinished(magicPhase))
          {
            roles[curRole].trapped = false;
            applyDamage();
            roleSkillAnims[curRole][magicMode].play(0, 0);
          }
          break;

        case 14:
          if(!screenBlack)
          {
            if(screenFading)
            {
              wipeX -= GameConfig.width / 7;
              if(wipeX <= 0)
              {
                screenBlack = true;
                screenFading = false;
              }
            }
            if(roles[curRole].trapped && roleSkillAnims[curRole][magicMode].isFinished(0))
              {
                roles[curRole].trapped = false;
                applyDamage();
                roleSkillAnims[curRole][magicMode].play(0, 0);
                roleSkillAnims[curRole][magicMode].play(1, 0);
              }
          } else
          if(roleSkillAnims[curRole][magicMode].isFinished(magicPhase))
          {
            screenBlack = false;
            magicPhase = 0;
            magicTargetX = LevelConfig.lanes[1][0];
            magicTargetY = LevelConfig.lanes[1][1];
          }
          break;
      }
    } else
    if(roles[curRole].nameA.equals(Names.roleNames[2]))
    {
      // The projectile moves until its x reaches the target enemy's x, and then damage lands.
      if(roles[curRole].trapped && magicTargetX <= enemyPos[roles[curRole].targetRole][0])
      {
        roles[curRole].trapped = false;
        applyDamage();
      } 
      else
      {
        magicTargetX -= moveStep;
        magicTargetY -= magicSlopeStep;
      }
    }
  }

  /**
   * Draws the state 1 overlay for the current subState: target arrows and HP bars, the skill or
   * action strip, the item grid, the status panel, or cursors over roles.
   */
  private void drawRoleCommand(Graphics graphics)
  {
    switch(subState)
    {
      case 0:
        // Enemy HP bars are 30 pixels scaled by hp / maxHp, so 50 of 100 gives 15; a maxHp of 0
        // shows no fill. Group attack skills mark every living enemy, and the current target is
        // always marked.
        if(roles[curRole].magicId != 0)
        {
          if(roles[curRole].skill.scope == 0 && roles[curRole].skill.kind == 0)
          {
            graphics.drawImage(arrowImage, enemyPos[targetIndex][0] + 40 - breathOffset(), enemyPos[targetIndex][1] - 45, 0);
          }
          else if(roles[curRole].skill.scope == 1 && roles[curRole].skill.kind == 0)
          {
            for(int idx = 0; idx < enemyCount; idx++)
              if(!enemies[idx].dead)
              {
                graphics.drawImage(arrowImage, enemyPos[idx][0] + 40 - breathOffset(), enemyPos[idx][1] - 45, 0);
                graphics.setColor(0x363f22);
                graphics.fillRect(enemyPos[idx][0] - 14, enemyPos[idx][1] - 86, 29, 3);
                graphics.setColor(0xfcf415);
                if(enemies[idx].maxHp != 0)
                  graphics.fillRect(enemyPos[idx][0] - 15, enemyPos[idx][1] - 86, enemies[idx].hp * 30 / enemies[idx].maxHp, 3);
              }
          }
        }
        graphics.drawImage(arrowImage, enemyPos[targetIndex][0] + 40 - breathOffset(), enemyPos[targetIndex][1] - 45, 0);
        graphics.setColor(0x363f22);
        graphics.fillRect(enemyPos[targetIndex][0] - 14, enemyPos[targetIndex][1] - 86, 29, 3);
        graphics.setColor(0xfcf415);
        if(enemies[targetIndex].maxHp != 0)
          graphics.fillRect(enemyPos[targetIndex][0] - 15, enemyPos[targetIndex][1] - 86, enemies[targetIndex].hp * 30 / enemies[targetIndex].maxHp, 3);
        break;
        
      case 1:
      {
        // Entry idx is drawn at centerX + (idx - skillIndex) * menuCellWidth, so the selected
        // skill sits at the center.
        for(int idx = 0; idx < roleAnimCount[curRole]; idx++)
        {
          switch(slideDir)
          {
            case 0:
              DrawUtil.drawImageRegion(graphics, roleSkillImages[curRole], idx * menuCellWidth, 0, menuCellWidth, mainMenuImage.getHeight(), 0, GameConfig.centerX + idx * menuCellWidth - skillIndex * menuCellWidth, LevelConfig.limitD - 4, 17);
              break;
              
            case 1:
              DrawUtil.drawImageRegion(graphics, roleSkillImages[curRole], idx * menuCellWidth, 0, menuCellWidth, mainMenuImage.getHeight(), 0, GameConfig.centerX + idx * menuCellWidth - (skillIndex + 1) * menuCellWidth + slideOffset, LevelConfig.limitD - 4, 17);
              break;
              
            case 2:
              DrawUtil.drawImageRegion(graphics, roleSkillImages[curRole], idx * menuCellWidth, 0, menuCellWidth, mainMenuImage.getHeight(), 0, GameConfig.centerX + idx * menuCellWidth - (skillIndex - 1) * menuCellWidth - slideOffset, LevelConfig.limitD - 4, 17);
              break;
              
            default:
              break;
          }
        }
        drawMenuFrame(graphics);
        cursorAnim.paint(graphics, 0, rolePos[curRole][0], rolePos[curRole][1] - 60, false);
        cursorAnim.advance(0);
        break;
      }
        
      case 3:
        drawItemMenu(graphics);
        break;
        
      case 4:
        statusMenu.paint(graphics);
        AudioManager.getInstance().paint(graphics);
        break;
        
      case 6:
        if(subState != 0 && subState != 8)
        {
          cursorAnim.paint(graphics, 0, rolePos[curRole][0], rolePos[curRole][1] - 60, false);
          cursorAnim.advance(0);
          // After a move left (slideDir 1), the strip is drawn one cell further left and slides
          // right by slideOffset, matching the still layout once the offset is a full cell. A move
          // right mirrors this.
          for(int idx = 0; idx < menuActions.length; idx++)
          {
            switch(slideDir)
            {
              case 0:
                DrawUtil.drawImageRegion(graphics, mainMenuImage, menuActions[idx] * menuCellWidth, 0, menuCellWidth, mainMenuImage.getHeight(), 0, GameConfig.centerX + idx * menuCellWidth - menuIndex * menuCellWidth, LevelConfig.limitD - 4, 17);
                break;
                
              case 1:
                DrawUtil.drawImageRegion(graphics, mainMenuImage, menuActions[idx] * menuCellWidth, 0, menuCellWidth, mainMenuImage.getHeight(), 0, GameConfig.centerX + idx * menuCellWidth - (menuIndex + 1) * menuCellWidth + slideOffset, LevelConfig.limitD - 4, 17);
                break;
                
              case 2:
                DrawUtil.drawImageRegion(graphics, mainMenuImage, menuActions[idx] * menuCellWidth, 0, menuCellWidth, mainMenuImage.getHeight(), 0, GameConfig.centerX + idx * menuCellWidth - (menuIndex - 1) * menuCellWidth - slideOffset, LevelConfig.limitD - 4, 17);
                break;
                
              default:
                break;
            }
          }
          drawMenuFrame(graphics);
        }
        break;
        
      case 8:
        cursorAnim.paint(graphics, 0, rolePos[targetRole][0], rolePos[targetRole][1] - 60, true);
        break;
        
      case 9:
        if(roles[curRole].skill.scope == 0)
        {
          cursorAnim.paint(graphics, 0, rolePos[targetRole][0], rolePos[targetRole][1] - 60, true);
          break;
        }
        // Group heals put the cursor over every role.
        for(int idx = 0; idx < roleCount; idx++)
          cursorAnim.paint(graphics, 0, rolePos[idx][0], rolePos[idx][1] - 60, true);
        break;
        
      default:
        break;
    }
  }

  /**
   * Draws the role results in state 2 and ends each role's turn once they fade. Damage numbers,
   * heal bubbles with their numbers, and the restrain wait each last 16 frames and then set
   * turnFinished, which updateAttacks waits for.
   */
  private void drawAttackEffects(Graphics graphics)
  {
    Image digits = this.numberDigits;
    for(int idx = 0; idx < roleCount; idx++)
    {
      if(roles[idx].showDamage)
      {
        // Numbers rise 3 pixels a frame for 10 frames. Criticals use the skill digits and jump 15
        // pixels in each of the first two frames, so both rise 30 in all. Group skills show the
        // number on every enemy they hit.
        if(roles[idx].effectTimer < 16)
        {
          if(roles[idx].critical)
            digits = numberDigitsSkill;
          if(roles[idx].magicId != 0 && roles[idx].skill.scope == 1)
          {
            for(int idy = 0; idy < enemyCount; idy++)
              if(enemies[idy].hitByGroup)
                DrawUtil.drawNumber(graphics, roles[idx].damageTotal, enemyPos[idy][0] + scrollX, enemyPos[idy][1] - 60 - roles[idx].damageRise, digits, digits.getWidth() / 10, digits.getHeight(), 1);
          }
          else
          {
            DrawUtil.drawNumber(graphics, roles[idx].damageTotal, enemyPos[roles[idx].targetRole][0] + scrollX, enemyPos[roles[idx].targetRole][1] - 60 - roles[idx].damageRise, digits, digits.getWidth() / 10, digits.getHeight(), 1);
          }
          if(roles[idx].critical)
          {
            if(roles[idx].effectTimer < 2)
              roles[idx].damageRise += 15;
          }
          else if(roles[idx].effectTimer < 10)
            roles[idx].damageRise += 3;
          // Cast skills (mode 0) hold the hit pose for the first 5 frames.
          if(roles[idx].skill != null && roles[idx].skill.mode == 0)
          {
            if(roles[idx].skill.scope == 0)
            {
              if(roles[idx].effectTimer < 5)
                enemyAnimState[roles[idx].targetRole] = 4;
              else
                enemyAnimState[roles[idx].targetRole] = 0;
            }
            else if(roles[idx].skill.scope == 1)
            {
              if(roles[idx].effectTimer < 5)
              {
                for(int idy = 0; idy < enemyCount; idy++)
                  enemyAnimState[idy] = 4;
              }
              else
              {
                for(int idy = 0; idy < enemyCount; idy++)
                  enemyAnimState[idy] = 0;
              }
            }
          }
          roles[idx].effectTimer++;
        }
        else
        {
          roles[idx].effectTimer = 0;
          roles[idx].damageRise = 0;
          roles[idx].damageTotal = 0;
          roles[idx].showDamage = false;
          roles[idx].turnFinished = true;
          for(int idy = 0; idy < enemyCount; idy++)
            enemies[idy].hitByGroup = false;
        }
      }
      // A heal plays the bubble first, then shows the number: red for HP, blue for MP, stacked
      // when both are nonzero.
      if(roles[idx].magicMark)
      {
        if(!roles[idx].healAnim.isFinished(0))
        {
          if(roles[curRole].magicId != 0 && roles[curRole].skill.kind == 1 && roles[curRole].skill.scope == 1)
          {
            for(int idy = 0; idy < roleCount; idy++)
              if(!roles[idy].fallen)
                roles[idx].healAnim.paint(graphics, 0, rolePos[idy][0], rolePos[idy][1] - 70, false);
          }
          else
            roles[idx].healAnim.paint(graphics, 0, rolePos[roles[idx].itemTarget][0], rolePos[roles[idx].itemTarget][1] - 70, false);
          roles[idx].healAnim.advance(0);
        }
        else if(roles[idx].effectTimer < 16)
        {
          if(roles[idx].healHp > 0 && roles[idx].healMp == 0)
          {
            if(roles[curRole].magicId != 0 && roles[curRole].skill.kind == 1 && roles[curRole].skill.scope == 1)
            {
              for(int idy = 0; idy < roleCount; idy++)
                if(!roles[idy].fallen)
                  DrawUtil.drawNumber(graphics, roles[idy].healHp, rolePos[idy][0], rolePos[idy][1] - 60 - roles[curRole].healRise, numberDigitsRed, numberDigitsRed.getWidth() / 10, numberDigitsRed.getHeight(), 17);
            }
            else
            {
              DrawUtil.drawNumber(graphics, roles[idx].healHp, rolePos[roles[idx].itemTarget][0], rolePos[roles[idx].itemTarget][1] - 60 - roles[idx].healRise, numberDigitsRed, numberDigitsRed.getWidth() / 10, numberDigitsRed.getHeight(), 17);
            }
          }
          else if(roles[idx].healMp > 0 && roles[idx].healHp == 0)
          {
            DrawUtil.drawNumber(graphics, roles[idx].healMp, rolePos[roles[idx].itemTarget][0], rolePos[roles[idx].itemTarget][1] - 60 - roles[idx].healRise, numberDigitsBlue, numberDigitsBlue.getWidth() / 10, numberDigitsBlue.getHeight(), 17);
          }
          else
          {
            DrawUtil.drawNumber(graphics, roles[idx].healHp, rolePos[roles[idx].itemTarget][0], rolePos[roles[idx].itemTarget][1] - 60 - roles[idx].healRise - numberDigitsRed.getHeight() - 2, numberDigitsRed, numberDigitsRed.getWidth() / 10, numberDigitsRed.getHeight(), 17);
            DrawUtil.drawNumber(graphics, roles[idx].healMp, rolePos[roles[idx].itemTarget][0], rolePos[roles[idx].itemTarget][1] - 60 - roles[idx].healRise, numberDigitsBlue, numberDigitsBlue.getWidth() / 10, numberDigitsBlue.getHeight(), 17);
          }
          if(roles[idx].effectTimer < 8)
            roles[idx].healRise += 3;
          roles[idx].effectTimer++;
        }
        else
        {
          roles[idx].healHp = 0;
          roles[idx].healMp = 0;
          roles[idx].effectTimer = 0;
          roles[idx].healRise = 0;
          roles[idx].magicMark = false;
          roles[idx].turnFinished = true;
          for(int idy = 0; idy < enemyCount; idy++)
            enemies[idy].hitByGroup = false;
          roles[idx].healAnim.play(0, 0);
        }
      }
      if(roles[idx].stuck)
      {
        if(roles[idx].effectTimer < 16)
          roles[idx].effectTimer++;
        else
        {
          roles[idx].stuck = false;
          roles[idx].effectTimer = 0;
          roles[idx].turnFinished = true;
        }
      }
    }
    // The hit marker appears over enemies in pose 4, and dead enemies play their vanish animation
    // every other tick.
    for(int idx = 0; idx < enemyCount; idx++)
    {
      if(!enemies[idx].dead && enemyAnimState[idx] == 4 && !turnMarker.isFinished(0))
        turnMarker.paint(graphics, 0, enemyPos[idx][0] + scrollX, enemyPos[idx][1] - 30, false);
      if(enemies[idx].dead && !enemies[idx].vanishAnim.isFinished(0))
      {
        enemies[idx].vanishAnim.paint(graphics, 0, enemyPos[idx][0] + scrollX, enemyPos[idx][1], false);
        if(this.engine.getTick() % 2 == 0)
          enemies[idx].vanishAnim.advance(0);
      }
    }
    if(!turnMarker.isFinished(0))
      turnMarker.advance(0);
  }

  /**
   * Draws the enemy results in state 3 and sets turnDone after 16 frames, which lets
   * updateEnemyTurn move on.
   */
  private void drawEnemyEffects(Graphics graphics)
  {
    for(int idx = 0; idx < enemyCount; idx++)
    {
      if(enemies[idx].damageFlag)
      {
        if(enemies[idx].animTimer < 16)
        {
          // A melee hit shows the number over the target, and magic shows it over every role
          // marked hitByMagic. Magic also holds every living role in the hit pose for 5 frames.
          if(enemies[curEnemy].action == 0)
          {
            DrawUtil.drawNumber(graphics, enemies[idx].shownDamage, rolePos[enemies[idx].targetRole][0] + scrollX, rolePos[enemies[idx].targetRole][1] - 60 - enemies[idx].liftY, numberDigits, digitWidth, digitHeight, 1);
          }
          else
          {
            for(int idy = 0; idy < roleCount; idy++)
              if(roles[idy].hitByMagic)
                DrawUtil.drawNumber(graphics, enemies[idx].shownDamage, rolePos[idy][0] + scrollX, rolePos[idy][1] - 60 - enemies[idx].liftY, numberDigits, digitWidth, digitHeight, 1);
          }
          if(enemies[idx].animTimer < 8)
            enemies[idx].liftY += 3;
          if(enemies[idx].action == 1)
          {
            if(enemies[idx].animTimer < 5)
            {
              for(int idy = 0; idy < roleCount; idy++)
                if(!roles[idy].fallen)
                  roleAnimState[idy] = 4;
            }
            else
            {
              for(int idy = 0; idy < roleCount; idy++)
                if(!roles[idy].fallen)
                  roleAnimState[idy] = 0;
            }
          }
          enemies[idx].animTimer++;
        }
        else
        {
          enemies[idx].animTimer = 0;
          enemies[idx].liftY = 0;
          enemies[idx].shownDamage = 0;
          enemies[idx].damageFlag = false;
          enemies[idx].turnDone = true;
          for(int idy = 0; idy < roleCount; idy++)
            roles[idy].hitByMagic = false;
        }
      }
      if(enemies[idx].missShown)
      {
        if(enemies[idx].animTimer < 16)
        {
          // The miss is drawn at the saved x, where the role stood before its dodge step, and the
          // saved x is cleared to 0 afterwards.
          graphics.drawImage(missImage, roleSavedX[enemies[idx].targetRole] + scrollX, rolePos[enemies[idx].targetRole][1] - 60 - enemies[idx].liftY, 17);
          if(enemies[idx].animTimer < 8)
            enemies[idx].liftY += 3;
          enemies[idx].animTimer++;
        }
        else
        {
          enemies[idx].animTimer = 0;
          enemies[idx].liftY = 0;
          enemies[idx].shownDamage = 0;
          enemies[idx].missShown = false;
          enemies[idx].turnDone = true;
          roleSavedX[enemies[idx].targetRole] = 0;
        }
      }
    }
    for(int idx = 0; idx < roleCount; idx++)
    {
      if(roleAnimState[idx] == 4 && !turnMarker.isFinished(0))
        turnMarker.paint(graphics, 0, rolePos[idx][0] + scrollX, rolePos[idx][1] - 30, false);
    }
    if(!turnMarker.isFinished(0))
      turnMarker.advance(0);
  }

  /**
   * Paints the skill animation of each trapped role, over every role for enemy magic and at the
   * magic target otherwise. Phase 1 advances every other tick and other phases every frame.
   */
  private void drawSkillEffects(Graphics graphics)
  {
    for(int idx = 0; idx < roleCount; idx++)
    {
      if(roles[idx].trapped)
      {
        if(attackAll)
        {
          for(int idy = 0; idy < roleCount; idy++)
            roleSkillAnims[idx][magicMode].paint(graphics, magicPhase, rolePos[idy][0], rolePos[idy][1], true);
        }
        else
        {
          roleSkillAnims[idx][magicMode].paint(graphics, magicPhase, magicTargetX, magicTargetY, false);
        }
        if(magicPhase == 1)
        {
          if(this.engine.getTick() % 2 == 0)
            roleSkillAnims[idx][magicMode].advance(magicPhase);
        }
        else
        {
          roleSkillAnims[idx][magicMode].advance(magicPhase);
        }
      }
    }
  }

  /**
   * Closes 17 black bars spaced width / 16 apart, each growing 5 pixels a frame up to width / 16.
   * On a 240-pixel screen they reach 15 after three frames, and the confirm button and fading text
   * start on the fourth.
   */
  private void drawDefeat(Graphics graphics)
  {
    if(winShown)
    {
      graphics.setColor(0x000000);
      if(winBarWidth < GameConfig.width >> 4)
        winBarWidth += 5;
      else
      {
        winBarWidth = GameConfig.width >> 4;
        winStarted = true;
      }
      for(int idx = 0; idx < 17; idx++)
        graphics.fillRect(idx * (GameConfig.width >> 4), 0, winBarWidth, GameConfig.height);
      if(winStarted)
      {
        graphics.setColor(0xffcc00);
        AudioManager.getInstance().drawButtons(graphics, "确定", "");
        graphics.setColor(winColor[0], winColor[1], winColor[2]);
        graphics.drawString("胜败乃兵家常事", GameConfig.centerX, GameConfig.baseY - GameConfig.lineHeight - 5, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString("大侠请重新来过", GameConfig.centerX, GameConfig.baseY, Graphics.HCENTER | Graphics.BASELINE);
      }
    }
  }

  /**
   * Draws the black wipe rectangle above the bottom band.
   */
  private void drawWipe(Graphics graphics)
  {
    graphics.setColor(0x000000);
    graphics.fillRect(wipeX, 0, wipeWidth, GameConfig.height - LevelConfig.gap - 1);
  }

  /**
   * Restarts the command phase with every role standing at full HP and MP.
   */
  private void revive()
  {
    popupShown = false;
    timer = 0;
    System.out.println("复活重新开始战斗");
    state = 1;
    subState = 6;
    battleReady = true;
    menuIndex = 0;
    curRole = 0;
    for(int idx = 0; idx < roleCount; idx++)
    {
      roleAnimState[idx] = 0;
      roles[idx].fallen = false;
      roles[idx].commanded = false;
      roles[idx].hp = game.getMaxHp(roles[idx]);
      roles[idx].mp = game.getMaxMp(roles[idx]);
    }
  }

  /**
   * Applies curRole's stored damage, zeroes it so a repeat call does nothing, and sets showDamage
   * for the numbers. Attack skills pay their MP cost here, and group skills hit every living enemy
   * and mark hitByGroup. Any enemy at 0 HP or less is then marked dead.
   */
  private void applyDamage()
  {
    if(roles[curRole].magicId == 0)
    {
      if(roles[curRole].damageOut != 0)
      {
        enemies[roles[curRole].targetRole].hp = enemies[roles[curRole].targetRole].hp -roles[curRole].damageOut ;
        roles[curRole].showDamage = true;
        roles[curRole].damageOut = 0;
      }
    }else if(roles[curRole].skill.kind == 0)//技能攻击
    {
      if(roles[curRole].damageOut != 0 && roles[curRole].skill.scope == 0)//单体
      {
        enemies[roles[curRole].targetRole].hp = enemies[roles[curRole].targetRole].hp -roles[curRole].damageOut ;
        roles[curRole].showDamage = true;
         
        roles[curRole].damageOut = 0;
        if(roles[curRole].magicId != 0)
          roles[curRole].mp -= roles[curRole].skill.mpCost;
      } else if(roles[curRole].damageOut != 0 && roles[curRole].skill.scope == 1)//群体
      {    
          for(int idx = 0; idx < enemyCount; idx++)
         {
           if(!enemies[idx].dead)
           {
             enemies[idx].hp = enemies[idx].hp - roles[curRole].damageOut;
            roles[curRole].showDamage = true;
            enemies[idx].hitByGroup = true;
         }
         }
          roles[curRole].damageOut = 0;
          if(roles[curRole].magicId != 0)
        roles[curRole].mp -= roles[curRole].skill.mpCost;
     }
  }
    for(int idx = 0; idx < enemyCount; idx++)
    {
      if(enemies[idx].hp > 0)
      {
        enemyAnimState[idx] = 0;
        }else{
       enemies[idx].dead = true;
      }
    }
  }
   
  /**
   * Applies the casting enemy's stored damage to every living role and marks those roles
   * hitByMagic for the numbers. Any role at 0 HP or less is knocked down, with HP clamped to 0 and
   * MP set to 0.
   */
  private void applyMagicDamage()
  {
    for(int idx = 0; idx < roleCount; idx++)
    {
      if(!roles[idx].fallen)
      {
        roles[idx].hp = roles[idx].hp - enemies[curEnemy].damage;
        enemies[curEnemy].damageFlag = true;
        roles[idx].hitByMagic = true;
       }
     }
    enemies[curEnemy].damage = 0;
    for(int idx = 0; idx < roleCount; idx++)
    {
      if(roles[idx].hp > 0)
      {
        roleAnimState[idx] = 0;
        continue;
      }
      roles[idx].fallen = true;
      roles[idx].commanded = false;
      roleAnimState[idx] = 5;
      if(roles[idx].hp < 0)
        roles[idx].hp = 0;
      
      roles[idx].mp = 0;
      this.engine.log(idx + "号人物受魔法攻击后死亡");
    }
  }

  /**
   * Each enemy rolls 0..99 separately against its card and item drop chances. Experience is
   * multiplied by game.expMultiplier when that is positive: two enemies worth 30 each with a multiplier of 2 give
   * 120.
   */
  private void finishBattle()
  {
    int gold = 0;
    int exp  = 0;
    // Builds the result pages in order: the victory line, then drops, gold, experience and
    // level-ups.
    resultMessages.addElement("战斗胜利");
    
    for(int idx = 0; idx < enemyCount; idx++)
    {
      if(randomRange(0, Integer.MAX_VALUE) % 100 < enemies[idx].dropCardChance)
      {
        RoleData card = game.addCard(enemies[idx].dropCardId, 1, true);
        resultMessages.addElement("获得" + card.name);
      }
      if(randomRange(0, Integer.MAX_VALUE) % 100 < enemies[idx].dropItemChance)
      {
        Tile item = game.addItem(enemies[idx].dropItemId, 1, true);
        resultMessages.addElement("获得" + item.name);
      }
      
      gold += enemies[idx].goldReward;
      if(game.expMultiplier > 0)
        exp += enemies[idx].expReward * game.expMultiplier;
      else
        exp += enemies[idx].expReward;
    }

    this.engine.log("获得金钱=" + gold);
    this.engine.log("获得经验=" + exp + "(" + game.expMultiplier + "倍)");
    resultMessages.addElement("获得" + gold + "金币");
    resultMessages.addElement("获得" + exp + "经验");
    game.gold += gold;  
    // Experience goes only to living party members. curExp is read before levelUp and compared
    // with nextExp.
    for(int idx = 0; idx < roleCount; idx++)
    {
      if(!GameManager.party[idx].fallen)
        GameManager.party[idx].exp += exp;
      
      int curExp = GameManager.party[idx].exp;
      int nextExp = GameManager.party[idx].nextExp;
      game.levelUp(GameManager.party[idx]);
      if(curExp >= nextExp)
      {
        System.out.println(GameManager.party[idx].nameA + "升级至" + GameManager.party[idx].roleLevel + "级");
        resultMessages.addElement(GameManager.party[idx].nameA + "升级至" + GameManager.party[idx].roleLevel + "级");
      }
    }

    // The victory line added first means resultLines always has at least one page.
    if(resultMessages.size() > 0)
    {
      resultLines = new String[resultMessages.size()];
      resultMessages.copyInto(resultLines);
    }
    resultMessages.removeAllElements();
    resultMessages = null;
    resultPage = 0;
  }

  /**
   * Puts the defeat sequence back to its first frame.
   */
  private void resetDefeatScreen()
  {
    timer = 0;
    winShown = false;
    winStarted = false;
    winBarWidth = 0;
    winColor = (new int[] {
      0, 0, 0
    });
  }
  
    /**
     * Leaves after a defeat. It stops the battle music if it was started, turns off
     * FlagTable.bgmOn, resets the game and switches the view to mode 2.
     */
    private void exitBattle()
    {
      if(game.musicOn && game.battleOver )
        this.engine.stopMusic();
      FlagTable.getInstance().bgmOn = false;
      GameManager.getInstance().resetGame();
      GameManager.getInstance().setViewMode((byte)2);
    }

    /**
     * Returns min plus abs(nextInt) % max, so max works as a modulus: randomRange(0, 100) gives 0
     * to 99.
     */
    private int randomRange(int min, int max)
    {
      return min + Math.abs(DrawUtil.random.nextInt()) % max;
    }
    
    /**
     * For non-negative ticks this returns 2 when the tick is a multiple of 4 and 0 otherwise, a
     * small periodic offset for cursors and frames.
     */
    private int breathOffset()
    {
      if(engine.getTick() % 4 > 0 && engine.getTick() % 4 <= 3)
        return 0;
      if(engine.getTick() % 4 > 3 && engine.getTick() % 4 <= 6) {
        return 1;
      }
       return 2;
    }
}
