/*
 * Holds the game's shared state as one lazily created instance: switches, the party, inventories,
 * the current map's objects and the save-slot summaries. It reads game data from record files
 * under /data and keeps saves in RmsStore records. enterScene drives map entry: it builds or
 * rebuilds a Level, reads the map record, fills triggerAreas and roles from the map's object file,
 * and hands them to the Level. The inventory adders merge entries by id into Vectors, which
 * saveGame writes and loadGame reads back in the same order. loadGame only stores savedMapId and
 * mapEvents, and the next enterScene run with needsReload set uses them to rebuild the map.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class GameManager
{

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static GameManager gamePlay;
	/**
	 * loadActivation compares this mode against 0 and 2 before it reads the stored activation
	 * flag.
	 */
	public static byte loadMode = (byte)3;
	
	/**
	 * Synchronized, so two threads making the first call still share one instance.
	 */
	public static synchronized final GameManager getInstance() {
		if(gamePlay == null) gamePlay = new GameManager();
		return gamePlay;
	}
	
	// 控制开关
	public boolean musicOn = true;	//音乐开，关
	public boolean effectOn = true;	//音效开，关
	public boolean canMove = true;		// 允许人物走动
	public boolean canAttack = true;		// 允许攻击
	public boolean canUseItem = true;	// 允许使用道具
	public boolean canSave = true;		// 允许存档
	public boolean canRest = true;		// 允许休息
	public boolean canTalk = true;		// 允许交谈
	/**
	 * This flag, the three below it and hasDoor through hasSwitch are written by saveGame and read
	 * by loadGame in one fixed order, and clearFlags resets all eight.
	 */
	public boolean hasEvent = false;
	public boolean isPaused = false;
	public boolean hasBoss = false;
	public boolean hasTrap = false;

	// 特殊标志
	public boolean hasDoor = false;
	public boolean hasChest = false;
	public boolean hasNpc = false;
	public boolean hasSwitch = false;
	public boolean fightLocked = false;		// 战斗锁
	public boolean autoBattle = true;		// 自动战斗
	public boolean tutorialDone = false;		// 教程已经完成
	public boolean devMode = false;			// 开发者模式

	public boolean victory;		//胜利
	public boolean gameOver;	//游戏结束
	
	/**
	 * A new store is made for each save or load call and set back to null when the call ends.
	 */
	public RmsStore rmsStore;
    /**
     * When true, enterScene rebuilds the map from savedMapId, loadMapObjects moves behavior-7
     * actors to their saved positions, and joinParty skips both the waiting-role swap and the
     * starting equipment.
     */
    public boolean needsReload;	//再次加载
	public boolean dirty;
    public boolean activated;	//激活
	
	/**
	 * Static, so it is set before the instance key fields below are built from it; every store and
	 * record name carries this prefix.
	 */
	public static String keyPrefix = "sh_";
	
	//rms cmd key
	public String gameSetKey = keyPrefix+"gameSet";
	public String volumeKey = keyPrefix+"re_volume";
	public String recordInfoKey = keyPrefix+"recordinfo";
	public String reRecordInfoKey = keyPrefix+"re_recordinfo";
	/**
	 * Store that holds the full game saves; the record name inside it is reGameRecordKey with the
	 * slot number appended.
	 */
	public String gameRecordKey = keyPrefix+"gameRecord";

	/**
	 * saveGame and loadGame append the slot number, so slot 2 uses the record name ending in
	 * "re_gameRecord2".
	 */
	public String reGameRecordKey = keyPrefix+"re_gameRecord";
	
	public String activeKey = keyPrefix+"gameActive";
	public String reActiveKey = keyPrefix+"re_gameActive";
	
	public String smsKey = keyPrefix+"sms";
	
	// 实例
	public GameEngine gameView = GameEngine.getInstance();
	/**
	 * The flag array from getFlags is indexed by the flag ids in map object records, and saveGame
	 * and loadGame move its first 256 entries.
	 */
	public FlagTable flagTable = FlagTable.getInstance();
	public BattleEnemy[] monsters;
	public Level mapData;

	/**
	 * Static and shared. It holds a HitBox for each map object record that has no image, and
	 * enterScene reads the map's objects again only while it is empty.
	 */
	public static Vector triggerAreas = new Vector(20);
	/**
	 * Actors built from map object records that have an image; enterScene passes them to
	 * Level.addRoles.
	 */
	public static Vector roles = new Vector(20);
	/**
	 * joinParty grows this array by one slot per member. Index 0 is the first role to join and
	 * gets state 0, and later members get state 2.
	 */
	public static Actor[] party;	//队伍

	// 全局状态
	public boolean firstLoad;
	// 状态变量
	boolean mapReady;	//地图就绪
	boolean soundReady;	//音效就绪
	boolean menuActive;	// 菜单打开
	boolean extraFlag;
	boolean menuOpen;	//菜单打开,开启
	public int menuPage;	// the in-game menu's page: 0 status, 1 system
	public boolean battleOver;
	public boolean mapLoaded;
	public boolean sceneActive;

	/**
	 * Read from field 2 of the map record in loadMap.
	 */
	public int battleBackground;
	/**
	 * Index into party; saveSlot shows that member's level in the slot summary, and initParty
	 * reads the name from it.
	 */
	public byte partyLeader;		// 队长索引
	/**
	 * loadPlayerInfo sets startX and startY from the start record's first or second point.
	 */
	public int startX;				// 开始时的X，所处的地图像素
	public int startY;				// 开始时的Y，所处的地图像素
	public int cursorX;
	public int cursorY;
	public String placeName;
	public String placeTitle;
	public boolean showHud;			// 显示HUD
	public boolean showMenu;		// 显示菜单
	public boolean showDialog;		// 显示对话
	public int selectedIndex = -1;	// 选择索引
	public boolean backFromBattle;
	public boolean lockMap;			// 锁定拖动
	public int volume = 50;	// 音量
	// 特殊变量
	
	public int gold = 0;		// 钞票
	/**
	 * Pixel size of one map cell, used to build the chase boxes in loadMapObjects.
	 */
	public int tileSize = 50;		// 地图格子大小
	public boolean showStatus;		// 显示状态
	public boolean showInventory;	// 显示物品
	public boolean showMap;			// 显示地图
	public int[] tileFlags;
	public boolean pushMoving;	// an event's push (Actor.setPushMove) is under way
	public boolean canRun;			// 可以跑
	public boolean canFlee;			// 可以逃跑
	public boolean canRevive;		// 可以复兴
	public String leaderName;		// 队长名字
	public boolean inParty;			// 在站队
	public String mapName = "";			// 当前地图
	public int turnCount;		// 回合数
	public int rewardCount;
	public boolean storyPagePending;
	public boolean endingPending;
	public boolean bossDefeated;	//boss击败
	public boolean gameWon;	//游戏胜利
	public boolean cardUnlocked;	//卡开锁
	public boolean goodsUnlocked;	//货物解锁
	public boolean potionUnlocked;	//药水解锁
	public boolean taskUnlocked;	//任务解锁
	public boolean petUnlocked;	//宠物解锁
	/**
	 * Saved and restored as an int with the other progress fields and reset to 0 by resetGame.
	 */
	public int expMultiplier;	// 经验倍数
	public int escapeRoll = -1;	// this flight's 0..99 roll, -1 none yet
	public boolean escaped, noEscape;
	// 特殊变量用于存储/加载
	public int[] monsterTypeIds;
	public int[] monsterRewards;
	/**
	 * Number of behavior-7 actors on the current map. saveGame writes one (type, x, y) triple for
	 * each, and loadGame reads that many back into mapEvents.
	 */
	public int specialCount;
	/**
	 * Bag items: Tiles from data03 that addItem merges by id.
	 */
	public Vector buffs = new Vector(10);
	public Vector cards = new Vector(10);
	public Vector goods = new Vector(10);
	public Vector potions = new Vector(10);
	public Vector tasks = new Vector(10);
	/**
	 * Index of the next data12 record that newPet reads; it cycles through 0 to 14.
	 */
	private int petCounter = 0;

	/*
	 * rms	,存档使用
	 */
	
	public String[] rmsNames = { null, null, null };	//rms名称
	/**
	 * Each rms array has one entry per save slot (three in all). saveSlot fills them and
	 * loadSlotInfo refreshes them, and an rmsFlags entry of 1 marks a slot that holds a save.
	 */
	public short[] rmsLevels = { 1, 1, 1 };	//rms等级
	public short[] rmsYears = { 1, 1, 1 };	//rms年
	public byte[] rmsMonths = { 1, 1, 1 };	//rms月
	public byte[] rmsDays = { 1, 1, 1 };	//rms日
	public byte[] rmsHours = { 1, 1, 1 };	//rms时
	public byte[] rmsMinutes = { 1, 1, 1 };	//rms分钟
	public byte[] rmsSeconds = { 1, 1, 1 };	//rms秒
	public byte[] rmsFlags = { 0, 0, 0 };	//rms标志
	
	// 内部变量
	int savedMapId;
	/**
	 * Rows of (hitbox type, x, y) read by loadGame; applyMapEvents uses them to place behavior-7
	 * actors.
	 */
	int[][] mapEvents;		//地图事件
	/**
	 * Roles that have left the party. When joinParty is given a role with the same roleIndex, it
	 * uses the stored actor instead, so saved stats and equipment come back.
	 */
	Vector waitingRoles = new Vector();	//等待角色
	
	//武将
	public String mapTitle;	//地图标题
	/**
	 * Set by loadMapRecord with every count set to 0; null when the map record lists no cards.
	 */
	public RoleData[] cardSlots;	//卡槽
	public Tile[] itemSlots;	//道具槽
	
	public int sceneCount;	//剧景统计
	
	/**
	 * Three cases. With needsReload set, the old map objects are dropped and a fresh Level is
	 * built for savedMapId. On the first entry, with no Level yet, the party, starting cards,
	 * start position and activation flag are set up. Otherwise the existing Level is reused. All
	 * three then load the map file and object lists and pass them to the Level.
	 */
	public void enterScene() {
		// Roles and monsters are cleared so loadMapObjects runs again and places saved positions
		// through applyMapEvents.
		if (needsReload) {
			if (mapData != null) {
				// clearRoles releases the actors' images before the old Level is dropped.
				clearRoles();
				mapData = null;
			}
			triggerAreas.removeAllElements();
			roles.removeAllElements();
			// mapData is null at this point on both paths through this branch, so a fresh Level is
			// always built here.
			if (mapData == null) {
				mapData = new Level();
				mapData.mapId = savedMapId;
			}
		} else if (mapData == null) {
			// The order matters here: initParty must run before loadPlayerInfo, which writes to
			// party[0]. loadPlayerInfo also sets mapData.mapId, which loadMap reads below.
			mapData = new Level();
			initParty();
			loadCards();
			loadPlayerInfo();
			loadActivation();
			AudioManager.getInstance().reset();
		}
		loadMap(mapData.mapId);
		// Object records are read again only when no trigger areas are held, as is the case after
		// the reload branch cleared them.
		if (triggerAreas.isEmpty()) {
			loadMapObjects();
		}
		// When returning from battle, roles are not added again and the Level's clearActors runs
		// instead.
		if (!backFromBattle) {
			if (roles != null) {
				mapData.addRoles(roles);
			}
		} else {
			mapData.clearActors();
		}
		if (triggerAreas != null) {
			mapData.setTriggers(triggerAreas);
		}
		needsReload = false;
		// Tells the engine to redraw, then asks the VM to reclaim the dropped Level and images.
		gameView.needsRefresh = true;
		System.gc();
	}
	
	/**
	 * Reads record mapId of data10: field 0 place name, 5 title, 2 battle background, flag 3 boss
	 * defeated, and 1 map file. If MapLoader throws, the error is only printed, and both loader
	 * and mapId keep their old values.
	 */
	private void loadMap(int mapId) {
		DataRecord data = new DataFile("/data/data10.dat").getRecord(mapId);
		placeName = data.getString(0);
		placeTitle = data.getString(5);
		battleBackground = data.getInt(2);
		bossDefeated = data.hasFlag(3);
		String mapFile = data.getString(1);
		// The text from "xml" on is replaced by a mode suffix, so "town.xml" becomes "town.scene"
		// in scene mode and "town.map" otherwise.
		int xmlPos = mapFile.indexOf("xml");
		if (xmlPos != -1) {
			String base = mapFile.substring(0, xmlPos);

			if(ScreenConfig.sceneMode){
				base+="scene";
			}else{
				base+="map";
			}
			mapFile = base;
		}
		gameView.log("载入地图文件："+mapFile);
		try {
			mapData.loader = new MapLoader("/map/"+mapFile, "/map/");
			mapData.mapId = mapId;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void loadPlayerInfo() {
		// Record 0 of data08 gives the start map id, point (x, y), a direction and a second point
		// (x2, y2).
		DataRecord data = new DataFile("/data/data08.dat").getRecord(0);
		mapData.mapId = data.getInt(0);
		int x = data.getInt(1);
		int y = data.getInt(2);
		int direction = data.getInt(3);
		int x2 = data.getInt(4);
		int y2 = data.getInt(5);
		party[0].x = x;
		party[0].y = y;
		// When both points match, the leader starts there and can interact. Otherwise the leader
		// is placed at the first point, startX and startY take the second point, and the leader
		// starts non-interactive.
		if (x == x2 && y == y2){
			startX = x;
			startY = y;
			party[0].interactive = true;
		}
		else {
			startX = x2;
			startY = y2;
			party[0].interactive = false;
		}
		party[0].setDirection(direction);
		party[0].visible = true;
		party[0].moving = 0;
		party[0].state = 0;
		party[0].imageName = "/role/";
	}
	
	/**
	 * Loads every object record of the current map. Records with no image become plain hit
	 * rectangles in triggerAreas. The rest become actors in roles.
	 */
	private void loadMapObjects() {
		// Scene mode reads a differently named object file: map 3 uses "/data/map3.dat" instead of
		// "/data/m3".
		String file = "m"+mapData.mapId;
		if(ScreenConfig.sceneMode){
			file = "map"+mapData.mapId+".dat";
		}
		DataFile data = new DataFile("/data/"+file);
		data.loadAll();
		int count = data.getRecordCount();
		// Both arrays are sized to the record count, and the record index i also names each
		// object's hit box and the actor's lastDirection.
		monsterTypeIds = new int[count];
		monsterRewards = new int[count];
		specialCount = 0;
		for (int i = 0; i < count; i++) {
			DataRecord d = data.getRecord(i);
			// Record fields: 1 and 2 position, 3 and 4 size, 5 image, 6 behavior, 7 kind or
			// trigger type, 8 to 10 flag condition, 11 direction, and 12 to 14 solid, animated and
			// reached flags, with 15 the shadow image.
			int x = d.getInt(1), y = d.getInt(2);
			int width = d.getInt(3), height = d.getInt(4);
			String image = d.getString(5);
			int direction = d.getInt(11);
			int flagId = d.getInt(8), flagOp = d.getInt(9), flagVal = d.getInt(10);
			boolean solid = d.hasFlag(12), animated = d.hasFlag(13), reached = d.hasFlag(14);
			String shadow = d.getString(15);
			monsterTypeIds[i] = flagId;
			monsterRewards[i] = flagVal;
			if (image == null || image.length() == 0) {
				// The record index is passed to the constructor and also stored as type; saved
				// events find objects through this type.
				HitBox hitBox = new HitBox(x, y, width, height, i);
				hitBox.type = i;
				hitBox.active = true;
				hitBox.triggerType = (byte)d.getInt(7);
				hitBox.solid = solid;
				// A flag id of -1 means no condition. Otherwise the box is switched off when the
				// test fails: op 1 needs flag == value, op 2 needs !=, op 3 needs <, op 4 needs
				// <=, op 5 needs >, and op 6 needs >=. For example, op 3 with flag 5 and value 5
				// switches it off. Any other op leaves it active.
				if (flagId != -1){
					switch (flagOp) {
					case 1: if(flagTable.getFlags()[flagId]!=flagVal) hitBox.active = false; break;
					case 2: if(flagTable.getFlags()[flagId]==flagVal) hitBox.active = false; break;
					case 3: if(flagTable.getFlags()[flagId]>=flagVal) hitBox.active = false; break;
					case 4: if(flagTable.getFlags()[flagId]>flagVal) hitBox.active = false; break;
					case 5: if(flagTable.getFlags()[flagId]<=flagVal) hitBox.active = false; break;
					case 6: if(flagTable.getFlags()[flagId]<flagVal) hitBox.active = false; break;
					}
				}
				triggerAreas.addElement(hitBox);
			}
			else {
				Actor monster = new Actor();
				// lastDirection holds the record index here, not a direction.
				monster.lastDirection = i;
				// "npc.xml" becomes "npc.ani", which is loaded as an animated sprite; "npc.png"
				// becomes "npc.ps", which is loaded as a plain image.
				int xmlPos = image.indexOf("xml");
				if (xmlPos != -1) {
					image = image.substring(0, xmlPos) + "ani";
					monster.hasSprite = true;
				}
				int pngPos = image.indexOf("png");
				if (pngPos != -1) {
					image = image.substring(0, pngPos) + "ps";
					monster.hasSprite = false;
					monster.usesImage = true;
				}
				monster.x = x;
				monster.y = y;
				// The box is anchored at the actor's feet, centred across and reaching up. A 20 by
				// 30 object gives (-10, -30, 20, 30).
				monster.setHitBox(new HitBox(-width>>1, -height, width, height, i));
				monster.moving = 0;
				monster.state = 1;
				monster.solidFlag = solid;
				monster.interactive = true;
				monster.visible = true;
				monster.setDirection(direction);
				monster.animated = animated;
				monster.reached = reached;
				monster.kind = (byte) d.getInt(7);
				monster.behavior = d.getInt(6);
				monster.shadowName = "/role/" + shadow;
				// Behaviors 3 and 4 get a square that reaches one tile out on each side of the
				// actor: (-50, -50, 100, 100) at tileSize 50.
				if (monster.behavior == 3) {
					monster.chaseBox = new HitBox(-tileSize, -tileSize, tileSize * 2, tileSize * 2);
				}
				if (monster.behavior == 4) {
					monster.chaseBox = new HitBox(-tileSize, -tileSize, tileSize * 2, tileSize * 2);
				}
				// Behavior-7 actors are counted for saveGame. On reload they are moved to their
				// saved positions, which requires mapEvents; loadGame fills mapEvents only when
				// the saved count was above zero.
				if (monster.behavior == 7) {
					specialCount++;
					if (needsReload) {
						applyMapEvents(monster);
					}
				}
				// Sprite actors keep the folder in imageName and the full path in spriteName;
				// image actors keep the full path in imageName.
				if (monster.hasSprite) {
					monster.spriteName = "/role/" + image;
					monster.imageName = "/role/";
				}
				else {
					monster.imageName = "/role/" + image;
				}
				// Same six-op flag test as for hit boxes, but a failed test hides the actor
				// instead of switching it off.
				if (flagId != -1){
					switch (flagOp) {
					case 1: if(flagTable.getFlags()[flagId]!=flagVal) monster.visible = false; break;
					case 2: if(flagTable.getFlags()[flagId]==flagVal) monster.visible = false; break;
					case 3: if(flagTable.getFlags()[flagId]>=flagVal) monster.visible = false; break;
					case 4: if(flagTable.getFlags()[flagId]>flagVal) monster.visible = false; break;
					case 5: if(flagTable.getFlags()[flagId]<=flagVal) monster.visible = false; break;
					case 6: if(flagTable.getFlags()[flagId]<flagVal) monster.visible = false; break;
					}
				}
				roles.addElement(monster);
			}
		}
	}
	
	/**
	 * Builds a role from record index of data01. The index is kept in roleIndex and later used
	 * to match returning roles and saved slots.
	 */
	public Actor loadRole(int index) {
		// Fields of the data01 record: 0 to 3 name, portrait, battle animation and sprite; 4 to 14
		// level, exp and stats; 15 and 16 starting equipment; 17 direction; 18 skill base; 19 hit
		// count.
		DataRecord data = new DataFile("/data/data01.dat").getRecord(index);
		Actor actor = new Actor();
		actor.roleIndex = index;
		actor.nameA = data.getString(0);
		actor.portraitName = data.getString(1);
		actor.battleAnim = data.getString(2);
		actor.spriteName = data.getString(3);
		// "hero.xml" becomes "/battle/hero.ani" for the battle animation; the sprite goes the same
		// way into "/role/", and a png portrait becomes ".ps".
		int xmlPos = actor.battleAnim.indexOf("xml");
		if (xmlPos != -1) {
			actor.battleAnim = actor.battleAnim.substring(0, xmlPos);
			actor.battleAnim = actor.battleAnim+"ani";
		}
		actor.battleAnim = "/battle/"+actor.battleAnim;
		xmlPos = actor.spriteName.indexOf("xml");
		if (xmlPos != -1) {
			actor.spriteName = actor.spriteName.substring(0, xmlPos);
			actor.spriteName = actor.spriteName+"ani";
		}
		actor.spriteName = "/role/"+actor.spriteName;
		int pngPos = actor.portraitName.indexOf("png");
		if (pngPos != -1) {
			actor.portraitName = actor.portraitName.substring(0, pngPos) + "ps";
		}
		actor.roleLevel = data.getInt(4);
		actor.exp = data.getInt(5);
		actor.nextExp = data.getInt(6);
		actor.hp = data.getInt(7);
		actor.baseMaxHp = data.getInt(8);
		actor.mp = data.getInt(9);
		actor.baseMaxMp = data.getInt(10);
		actor.baseAttack = data.getInt(11);
		actor.baseDefense = data.getInt(12);
		actor.baseCrit = data.getInt(13);
		actor.baseAgility = data.getInt(14);
		// Field 15 goes into startEquip2 and field 16 into startEquip1; -1 in either means no
		// item.
		actor.startEquip2 = data.getInt(15);
		actor.startEquip1 = data.getInt(16);
		actor.setDirection(data.getInt(17));
		actor.skillBase = data.getInt(18);
		actor.hitCount = data.getInt(19);
		return actor;
	}
	
	private void initParty() {
		
		// Only builds the party when none exists. Role record 0 joins first and becomes party[0];
		// joinParty reads mapData, which enterScene has already created.
		if (party == null) {
			joinParty(loadRole(0));
			leaderName = party[partyLeader].spriteName;
		}
	}

	// 装备物品
	public void equipItem(int id, Actor role) {
		// Loads record id of data03 into a Tile and puts it in equipment slot tile.slot, replacing
		// what was there; the slot must fall within 0 to 4.
		DataFile tiles = new DataFile("/data/data03.dat");
		Tile tile = new Tile();
		tile.load(tiles.getRecord(id));
		tile.id = id;
		if (role.equipment == null) {
			role.equipment = new Tile[5];
		}
		role.equipment[tile.slot] = tile;
	}

	// 增加物品，并返回
	public Tile addItem(int id, int count, boolean add) {
		// Builds the Tile from record id of data03. With add true, it merges count into a bag
		// entry with the same id, or stores this Tile with that count. When it merges, the
		// returned Tile is the new object, not the stored entry. With add false nothing is stored,
		// which loadMapRecord relies on.
		DataFile tiles = new DataFile("/data/data03.dat");
		Tile tile = new Tile();
		tile.load(tiles.getRecord(id));
		tile.id = id;
		boolean exists = false;
		if (add) {
			if (buffs.size() > 0) {
				// The search stops at the first id match. Reaching the last index without a match
				// leaves exists false, and the new Tile is appended.
				for (int i = 0; i < buffs.size(); i++) {
					if (((Tile)buffs.elementAt(i)).id == tile.id) {
						((Tile)buffs.elementAt(i)).count += count;
						exists = true;
						break;
					} else if (i == buffs.size() - 1) {
						exists = false;
						break;
					}
				}
				if (!exists) {
					tile.count = count;
					buffs.addElement(tile);
				}
			} else {
				tile.count = count;
				buffs.addElement(tile);
			}
		}
		System.gc();
		
		return tile;
	}
	
	/**
	 * Same merge-by-id rule as addItem, except the card's count field is the amount being added
	 * up.
	 */
	public RoleData addCard(int id, int count, boolean add) {
		// With add false, the card is only built from data06; loadMapRecord uses this to fill
		// cardSlots.
		DataFile tiles = new DataFile("/data/data06.dat");
		RoleData tile = new RoleData();
		tile.id = id;
		boolean exists = false;
		tile.load(tiles.getRecord(id));
		if (add) {
			if (cards.size() > 0) {
				for (int i = 0; i < cards.size(); i++) {
					if (((RoleData)cards.elementAt(i)).id == tile.id) {
						((RoleData)cards.elementAt(i)).count += count;
						exists = true;
						break;
					} else if (i == cards.size() - 1) {
						exists = false;
						break;
					}
				}
				if (!exists) {
					tile.count = count;
					cards.addElement(tile);
				}
			} else {
				tile.count = count;
				cards.addElement(tile);
			}
		}
		return tile;
	}
	
	public Goods addGoods(int id, int count, boolean add) {
		// Goods come from data15 and follow the same merge-by-id rule as addItem; the log line
		// shows the loaded name.
		DataFile tiles = new DataFile("/data/data15.dat");
		Goods tile = new Goods();
		tile.id = id;
		boolean exists = false;
		tile.load(tiles.getRecord(id));
		gameView.log("加入其他物品-"+tile.name);
		if (add) {
			if (goods.size() > 0) {
				for (int i = 0; i < goods.size(); i++) {
					if (((Goods)goods.elementAt(i)).id == tile.id) {
						((Goods)goods.elementAt(i)).count += count;
						exists = true;
						break;
					} else if (i == goods.size() - 1) {
						exists = false;
						break;
					}
				}
				if (!exists) {
					tile.count = count;
					goods.addElement(tile);
				}
			} else {
				tile.count = count;
				goods.addElement(tile);
			}
		}
		return tile;
	}
	
	// 加入带有初始标记的卡片
	public void loadCards() {
		// Every data06 record marked enabled is appended, with the record index as id. Nothing is
		// merged, so repeated calls add duplicates; enterScene calls this only on the first entry.
		DataFile tiles = new DataFile("/data/data06.dat");
		for (int i = 0; i < tiles.getRecordCount(); i++) {
			RoleData card = new RoleData();
			card.load(tiles.getRecord(i));
			card.id = i;
			if (card.enabled) {
				cards.addElement(card);
			}
		}
	}
	
	public Potion getSkill(int id, int count, boolean add) {
		// Potions come from data07 and follow the same merge-by-id rule as addItem, stored in
		// potions.
		DataFile tiles = new DataFile("/data/data07.dat");
		Potion tile = new Potion();
		tile.id = id;
		tile.load(tiles.getRecord(id));
		boolean exists = false;
		if (add) {
			if (potions.size() > 0) {
				for (int i = 0; i < potions.size(); i++) {
					if (((Potion)potions.elementAt(i)).id == tile.id) {
						((Potion)potions.elementAt(i)).count += count;
						exists = true;
						break;
					} else if (i == potions.size() - 1) {
						exists = false;
						break;
					}
				}
				if (!exists) {
					tile.count = count;
					potions.addElement(tile);
				}
			} else {
				tile.count = count;
				potions.addElement(tile);
			}
		}
		System.gc();
		return tile;
	}
	
	public Task addTask(int id) {
		// Tasks are appended without a check for an existing id, so the same id can appear twice;
		// removeTask removes every copy.
		DataFile tiles = new DataFile("/data/data11.dat");
		Task tile = new Task();
		tile.load(tiles.getRecord(id));
		tile.id = id;
		tasks.addElement(tile);
		System.gc();
		return tile;
	}
	
	public TextRecord newPet() {
		// Cycles through data12 records 0 to 14. After record 14 is returned, the next call wraps
		// back to 0. The returned record is not stored.
		if (petCounter > 14) {
			petCounter = 0;
		}
		DataFile tiles = new DataFile("/data/data12.dat");
		TextRecord tile = new TextRecord();		
		tile.load(tiles.getRecord(petCounter));		
		petCounter++;
		return tile;
	}
	
	// 删除任务
	public void removeTask(int id) {
		// Walking backwards keeps indexes valid, so removing one match does not skip the element
		// after it.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			if (id == ((Task)tasks.elementAt(i)).id) {
				tasks.removeElementAt(i);
			}
		}
		System.gc();
	}
	
	public BattleEnemy loadMonster(int id) {
		// Builds a fresh enemy from record id of data04 each call; nothing is cached.
		DataFile monsters = new DataFile("/data/data04.dat");
		BattleEnemy monster = new BattleEnemy();
		monster.id = id;
		monster.load(monsters.getRecord(id));
		return monster;
	}
	
	// 加载地图记录数据，武将数据也在这里有调用
	public void loadMapRecord(int id) {
		// Record id of data09: field 0 is the title, 2 lists card ids and 1 lists item ids. The
		// slots are built with add false, so no inventory changes, and their counts are set to 0.
		// A slot array stays null when its list is empty.
		cardSlots = null;	 
		itemSlots = null;	 
		DataFile mapDatas = new DataFile("/data/data09.dat");
		DataRecord mapRecord = mapDatas.getRecord(id);
		mapTitle = mapRecord.getString(0);
		int[] temp = mapRecord.getIntArray(2);
		if (temp.length > 0) {
			cardSlots = new RoleData[temp.length];	 
			for (int i = 0; i < temp.length; i++) {
				cardSlots[i] = addCard(temp[i], 0, false);
				cardSlots[i].count = 0;
			}
		}
		temp = mapRecord.getIntArray(1);
		if (temp.length > 0) {
			itemSlots = new Tile[temp.length];	 
			for (int i = 0; i < temp.length; i++) {
				itemSlots[i] = addItem(temp[i], 0, false);
				itemSlots[i].count = 0;
			}
		}
	}
	
	// 清除地图角色数据等
	public void clearMapRecord() {
		mapTitle = null;	 
		cardSlots = null;	 
		itemSlots = null;	 
	}

	public void resetGame() {
		// clearFlags must run first, because it clears layers on mapData, which is set to null on
		// the next line.
		clearFlags();
		mapData = null;
		triggerAreas.removeAllElements();
		roles.removeAllElements();
		party = null;
		flagTable.reset();
		waitingRoles.removeAllElements();
		buffs.removeAllElements();
		cards.removeAllElements();
		goods.removeAllElements();
		tasks.removeAllElements();
		potions.removeAllElements();
		gold = 0;
		gameWon = false;
		cardUnlocked = false;
		potionUnlocked = false;
		goodsUnlocked = false;
		expMultiplier = 0;
	}
	
	// 清除必要的数据
	public void clearFlags() {
		hasEvent = false;
		isPaused = false;
		hasTrap = false;
		hasBoss = false;
		hasDoor = false;
		hasChest = false;
		hasNpc = false;
		hasSwitch = false;
		// mapData must not be null here.
		mapData.tileLayer = null;
		mapData.eventLayer = null;
		mapData.spriteLayer = null;
		mapData.sceneLayer = null;
	}

	// 清除人物的数据
	public void clearRoles() {
		// Each actor's images are released before the Vector is emptied; trigger areas are dropped
		// too.
		int count = roles.size();
		for (int i = 0; i < count; i++) {
			((Actor)roles.elementAt(i)).releaseImages();
		}
		roles.removeAllElements();
		triggerAreas.removeAllElements();
	}
	
	// The page the next GameCanvas.open() shows.
	public void selectMenuPage(int page) {
		menuPage = page;
	}

	public void setViewMode(byte mode) {
		// The state must be switched to 7 first. The cast below expects getScene to return an
		// EndScene.
		gameView.getScreen().changeScene(7);
		((EndScene)gameView.getScreen().getScene()).mode = mode;
	}
	
	public void saveSlot(byte slot) {
		// slot must be 0 to 2. The slot summary is updated, then the whole info record is
		// rewritten for all three slots.
		rmsFlags[slot] = 1;
		rmsNames[slot] = placeName;
		// The level shown for a slot is the leader's roleLevel.
		rmsLevels[(slot)] = (short) party[partyLeader].roleLevel;
		// Time is read in GMT+8, and the month is stored one-based, so Calendar's 2 for March is
		// saved as 3.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		rmsYears[(slot)] = (short) year;
		rmsMonths[(slot)] = (byte) (month + 1);
		rmsDays[(slot)] = (byte) day;
		rmsHours[(slot)] = (byte) hour;
		rmsMinutes[(slot)] = (byte) minute;
		rmsSeconds[(slot)] = (byte) second;
		DataOutputStream out = null;
		try {
			rmsStore = new RmsStore();
			rmsStore.open(recordInfoKey);
			out = rmsStore.openOutput(reRecordInfoKey, false);
			// Layout per slot: a flag byte, followed only when it is 1 by the place name, level,
			// year, month, day, hour, minute and second.
			for (int i = 0; i < 3; i++) {
				out.writeByte(rmsFlags[i]);
				if (rmsFlags[i] == 1) {
					out.writeUTF(rmsNames[i]);
					out.writeShort(rmsLevels[i]);
					out.writeShort(rmsYears[i]);
					out.writeByte(rmsMonths[i]);
					out.writeByte(rmsDays[i]);
					out.writeByte(rmsHours[i]);
					out.writeByte(rmsMinutes[i]);
					out.writeByte(rmsSeconds[i]);
				}
			}
			// The record is closed through the store before out is cleared, so the finally block
			// closes out only when an exception came first.
			rmsStore.close(reRecordInfoKey);
			out = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		rmsStore = null;
	}

	public void loadSlotInfo() {
		// Reads the layout written by saveSlot. Slots with a flag other than 1 keep whatever their
		// arrays already held, and on a read error the values read so far stay.
		DataInputStream input = null;
		try {
			rmsStore = new RmsStore();
			rmsStore.open(recordInfoKey);
			input = rmsStore.openInput(reRecordInfoKey);
			menuOpen = true;
			for (int i = 0; i < 3; i++) {
				rmsFlags[i] = input.readByte();
				gameView.log("-------------------");
				gameView.log("loadRmsInfo flag[" + i + "]=" + rmsFlags[i]);
				if (rmsFlags[i] == 1) {
					gameView.log("记录" + i);
					gameView.print(rmsNames[i]);
					gameView.log("  等级" + rmsLevels[i]);
					gameView.log(rmsYears[i]);
					gameView.print("-" + rmsMonths[i]);
					gameView.log("-" + rmsDays[i]);
					gameView.log(rmsHours[i]);
					gameView.print(":" + rmsMinutes[i]);
					gameView.log(":" + rmsSeconds[i]);
					// Slot fields are read in the order saveSlot wrote them.
					rmsNames[i] = input.readUTF();
					rmsLevels[i] = input.readShort();
					rmsYears[i] = input.readShort();
					rmsMonths[i] = input.readByte();
					rmsDays[i] = input.readByte();
					rmsHours[i] = input.readByte();
					rmsMinutes[i] = input.readByte();
					rmsSeconds[i] = input.readByte();
				}
				gameView.log("-------------------");
			}
			input.close();
			input = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (input != null) {
					getInstance().needsReload = false;
					input.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		rmsStore = null;
	}
	
	public void saveActivation(){
		// Writes the activation state as a single boolean record, then closes both the record and
		// the store.
		DataOutputStream out = null;
		rmsStore = null;
		rmsStore = new RmsStore();
		try{
			rmsStore.open(this.activeKey);
			out = rmsStore.openOutput(reActiveKey, false);
			out.writeBoolean(activated);
			rmsStore.close(reActiveKey);
			out = null;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(out != null) out.close();
				if(rmsStore != null) rmsStore.close(activeKey);
			}catch(Exception ex){}
		}
		gameView.log("保存正版激活数据成功");
	}
	
	public void loadActivation(){
		if(loadMode == (byte)0 && loadMode == (byte)2) activated = true;
		else{
			// Reads the stored boolean. If anything fails, activated keeps its previous value and
			// the error is printed.
			DataInputStream input = null;
			rmsStore = null;
			rmsStore = new RmsStore();
			try{
				rmsStore.open(activeKey);
				input = rmsStore.openInput(reActiveKey);
				activated = input.readBoolean();
				input.close();
				input = null;
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				try{
					if(input != null) input.close();
					if(rmsStore != null) rmsStore.close(activeKey);
				}catch(Exception ex){
					gameView.log("close error");
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void saveGame(int slot) {
		// Record layout, which loadGame must read in the same order: 256 flag shorts, the map id,
		// eight booleans, the party, gold, four unlock booleans, expMultiplier, waiting roles,
		// cards, bag items and goods as (id, count) shorts, task ids, and then the behavior-7
		// positions.
		DataOutputStream out = null;
		try {
			rmsStore = new RmsStore();
			rmsStore.open(gameRecordKey);
			out = rmsStore.openOutput(reGameRecordKey + slot, false);
			for (int i = 0; i < 256; i++) {
				out.writeShort(flagTable.getFlags()[i]);
			}
			out.writeShort(mapData.mapId);
			out.writeBoolean(hasEvent);
			out.writeBoolean(isPaused);
			out.writeBoolean(hasBoss);
			out.writeBoolean(hasTrap);
			out.writeBoolean(hasDoor);
			out.writeBoolean(hasChest);
			out.writeBoolean(hasNpc);
			out.writeBoolean(hasSwitch);
			out.writeShort(party.length);
			for (int i = 0; i < party.length; i++) {
				writeRole(party[i], out);
			}
			out.writeInt(gold);
			out.writeBoolean(gameWon);
			out.writeBoolean(cardUnlocked);
			out.writeBoolean(potionUnlocked);
			out.writeBoolean(goodsUnlocked);
			out.writeInt(expMultiplier);
			out.writeShort(waitingRoles.size());
			for (int i = 0; i < waitingRoles.size(); i++) {
				writeRole(((Actor)waitingRoles.elementAt(i)), out);
			}
			out.writeShort(cards.size());
			for (int i = 0; i < cards.size(); i++) {
				RoleData tiles = ((RoleData)cards.elementAt(i));
				out.writeShort(tiles.id);
				out.writeShort(tiles.count);
			}
			out.writeShort(buffs.size());	//背包物品
			for (int i = 0; i < buffs.size(); i++) {
				Tile tiles = ((Tile)buffs.elementAt(i));
				out.writeShort(tiles.id);
				out.writeShort(tiles.count);
			}
			out.writeShort(goods.size());
			for (int i = 0; i < goods.size(); i++) {
				Goods tiles = ((Goods)goods.elementAt(i));
				out.writeShort(tiles.id);
				out.writeShort(tiles.count);
			}
			out.writeShort(tasks.size());
			for (int i = 0; i < tasks.size(); i++) {
				Task tiles = ((Task)tasks.elementAt(i));
				out.writeShort(tiles.id);
			}
			// The count written is specialCount, while a triple is written for each behavior-7
			// actor in mapData.actors; loadGame reads exactly specialCount triples, so the two
			// must agree.
			out.writeInt(specialCount);
			if (specialCount > 0) {
				for (int i = 0; i < mapData.actors.length; i++) {
					if (mapData.actors[i].behavior == 7) {
						// hitBox.type identifies the map object, and applyMapEvents matches on the
						// same field.
						out.writeInt(mapData.actors[i].hitBox.type);
						gameView.log("type " + mapData.actors[i].hitBox.type);
						out.writeInt(mapData.actors[i].x);
						gameView.log("x " + mapData.actors[i].x);
						out.writeInt(mapData.actors[i].y);
						gameView.log("y " + mapData.actors[i].y);
					}
				}
			}
			rmsStore.close(reGameRecordKey + slot);
			out = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		rmsStore = null;
	}
	
	/**
	 * Per-role layout shared by readPartyMember and readRole. Coordinates and several stats go out
	 * as shorts and are truncated outside 16 bits.
	 */
	private void writeRole(Actor actor, DataOutputStream out) throws IOException {
		// Writes the per-role layout. Position, facing, frame, level and the four base stats are
		// written as shorts; exp, hp and mp as ints. An empty equipment array is created here if
		// missing, and each of the five slots is written as an item id or -1.
		out.writeShort(actor.roleIndex);
		out.writeUTF(actor.nameA);
		out.writeShort(actor.x);
		out.writeShort(actor.y);
		out.writeShort(actor.facing);
		out.writeShort(actor.frame);
		out.writeShort(actor.roleLevel);
		out.writeInt(actor.exp);
		out.writeInt(actor.nextExp);
		out.writeInt(actor.hp);
		out.writeInt(actor.baseMaxHp);
		out.writeInt(actor.mp);
		out.writeInt(actor.baseMaxMp);
		out.writeShort(actor.baseAttack);
		out.writeShort(actor.baseDefense);
		out.writeShort(actor.baseAgility);
		out.writeShort(actor.baseCrit);
		out.writeUTF(actor.spriteName);
		out.writeUTF(actor.battleAnim);
		out.writeUTF(actor.portraitName);
		out.writeBoolean(actor.startEquipGiven);
		out.writeBoolean(actor.fallen);
		out.writeInt(actor.hitCount);
		if (actor.equipment == null) {
			actor.equipment = new Tile[5];
		}
		for (int i = 0; i < 5; i++) {
			if (actor.equipment[i] != null) {
				out.writeInt(actor.equipment[i].id);
			} else {
				out.writeInt(-1);
			}
		}
	}
	
	public void loadGame(int slot) {
		// Reads the layout saveGame writes. The map id goes to savedMapId, not mapData, so the map
		// is rebuilt on the next enterScene with needsReload set. Inventories are rebuilt through
		// the add methods, which load each record again.
		DataInputStream inp = null;
		try {
			rmsStore = new RmsStore();
			rmsStore.open(gameRecordKey);
			inp = rmsStore.openInput(reGameRecordKey + slot);
			for (int i = 0; i < 256; i++) {
				flagTable.getFlags()[i] = inp.readShort();
			}
			savedMapId = inp.readShort();
			hasEvent = inp.readBoolean();
			isPaused = inp.readBoolean();
			hasBoss = inp.readBoolean();
			hasTrap = inp.readBoolean();
			hasDoor = inp.readBoolean();
			hasChest = inp.readBoolean();
			hasNpc = inp.readBoolean();
			hasSwitch = inp.readBoolean();
			byte size = (byte) inp.readShort();
			// Clearing party makes joinParty start a fresh array for the saved members.
			party = null;
			for (int i = 0; i < size; i++) {
				readPartyMember(inp);
			}
			gold = inp.readInt();
			gameWon = inp.readBoolean();
			cardUnlocked = inp.readBoolean();
			potionUnlocked = inp.readBoolean();
			goodsUnlocked = inp.readBoolean();
			expMultiplier = inp.readInt();
			size = (byte) inp.readShort();
			waitingRoles.removeAllElements();
			for (int i = 0; i < size; i++) {
				// Waiting roles are rebuilt with readRole, which does not go through joinParty.
				readRole(inp);
			}
			short count = inp.readShort();
			cards.removeAllElements();
			for (int i = 0; i < count; i++) {
				addCard(inp.readShort(), inp.readShort(), true);
			}
			count = inp.readShort();
			buffs.removeAllElements();
			for (int i = 0; i < count; i++) {
				addItem(inp.readShort(), inp.readShort(), true);
			}
			count = inp.readShort();
			goods.removeAllElements();
			for (int i = 0; i < count; i++) {
				addGoods(inp.readShort(), inp.readShort(), true);
			}
			count = inp.readShort();
			tasks.removeAllElements();
			for (int i = 0; i < count; i++) {
				addTask(inp.readShort());
			}
			specialCount = inp.readInt();
			// mapEvents is replaced only when the count is above zero; otherwise the previous
			// array stays.
			if (specialCount > 0) {
				mapEvents = new int[specialCount][3];
				for (int i = 0; i < specialCount; i++) {
					for (int c = 0; c < 3; c++) {
						mapEvents[i][c] = inp.readInt();	//读取地图事件
					}
				}
			}
			inp.close();
			inp = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (inp != null)
					inp.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		rmsStore = null;
	}	//读取存档
	
	private void readPartyMember(DataInputStream din) throws IOException {
		// The base role is loaded from data01 first, so fields missing from the save layout, such
		// as startEquip1, startEquip2 and skillBase, come from the record. The saved values then
		// overwrite the rest.
		short index = din.readShort();
		Actor role = loadRole(index);
		if (index == 0) {
			leaderName = role.spriteName;
		}
		role.roleIndex = index;
		role.nameA = din.readUTF();
		role.x = din.readShort();
		role.y = din.readShort();
		role.setDirection(din.readShort());
		role.frame = din.readShort();
		role.roleLevel = din.readShort();
		role.exp = din.readInt();
		role.nextExp = din.readInt();
		role.hp = din.readInt();
		role.baseMaxHp = din.readInt();
		role.mp = din.readInt();
		role.baseMaxMp = din.readInt();
		role.baseAttack = din.readShort();
		role.baseDefense = din.readShort();
		role.baseAgility = din.readShort();
		role.baseCrit = din.readShort();
		role.spriteName = din.readUTF();
		role.battleAnim = din.readUTF();
		role.portraitName = din.readUTF();
		role.startEquipGiven = din.readBoolean();
		role.fallen = din.readBoolean();
		role.hitCount = din.readInt();
		// Each saved slot id other than -1 is loaded again from data03 through equipItem.
		for (int i = 0; i < 5; i++) {
			int slot = din.readInt();
			if (slot != -1) {
				equipItem(slot, role);
			}
		}	//读取装备信息
		joinParty(role);
	}
	
	/**
	 * Same layout as readPartyMember, but the role goes to waitingRoles instead of the party.
	 */
	private void readRole(DataInputStream din) throws IOException {
		// Builds a bare Actor rather than one loaded from data01, so any field outside the save
		// layout keeps the Actor default.
		Actor actor = new Actor();
		actor.roleIndex = din.readShort();
		actor.nameA = din.readUTF();
		actor.x = din.readShort();
		actor.y = din.readShort();
		actor.setDirection(din.readShort());
		actor.frame = din.readShort();
		actor.roleLevel = din.readShort();
		actor.exp = din.readInt();
		actor.nextExp = din.readInt();
		actor.hp = din.readInt();
		actor.baseMaxHp = din.readInt();
		actor.mp = din.readInt();
		actor.baseMaxMp = din.readInt();
		actor.baseAttack = din.readShort();
		actor.baseDefense = din.readShort();
		actor.baseAgility = din.readShort();
		actor.baseCrit = din.readShort();
		actor.spriteName = din.readUTF();
		actor.battleAnim = din.readUTF();
		actor.portraitName = din.readUTF();
		actor.startEquipGiven = din.readBoolean();
		actor.fallen = din.readBoolean();
		actor.hitCount = din.readInt();
		for (int i = 0; i < 5; i++) {
			int slot = din.readInt();
			if (slot != -1) {
				equipItem(slot, actor);
			}
		}	//读取装备信息
		waitingRoles.addElement(actor);	//增加角色
	}

	public void applyMapEvents(Actor actor) {
		// Every row is checked, so when two rows share a type, the later row's position wins.
		for (int i = 0; i < mapEvents.length; i++) {
			if (actor.hitBox.type == mapEvents[i][0]) {
				actor.x = mapEvents[i][1];
				actor.y = mapEvents[i][2];
			}
		}
	}
	
	public void joinParty(Actor actor) {	//加入队伍
		// The array grows by one and the new member takes the last slot. When not reloading, a
		// waiting role with the same roleIndex is taken instead of the given actor and removed
		// from waitingRoles.
		gameView.log("“" + actor.nameA + "”加入队伍");
		if (party == null) {
			party = new Actor[1];
		}
		else {
			Actor[] cache = new Actor[(party.length + 1)];
			System.arraycopy(party, 0, cache, 0, party.length);
			party = cache;
		}
		if (!needsReload) {
			for (int i = 0; i < waitingRoles.size(); i++) {
				if (((Actor)waitingRoles.elementAt(i)).roleIndex == actor.roleIndex) {
					gameView.log("“" + actor.nameA + "”再次加入队伍");
					actor = (Actor)waitingRoles.elementAt(i);
					waitingRoles.removeElementAt(i);
					break;
				}
			}
		}
		// Each member gets the current Level, loads its images from "/role/", and starts hidden
		// and still; only party[0] is made visible at the end.
		actor.setLevel(mapData);	//设置地图等级
		actor.hasSprite = true;
		actor.visible = false;
		actor.interactive = true;
		actor.moving = 0;
		actor.imageName = "/role/";
		actor.loadImages();	//加载图像
		party[(party.length - 1)] = actor;
		// A 14 by 14 box anchored at the feet: (-7, -14, 14, 14).
		actor.setHitBox(new HitBox(-7, -14, 14, 14));
		if (party.length > 1){
			party[(party.length - 1)].state = 2;
		}
		else{
			party[(party.length - 1)].state = 0;	//主要角色
		}
		if(actor.equipment==null){
			actor.equipment = new Tile[5];
		}
		// Starting equipment from startEquip1 and startEquip2 (-1 means none) is given once. startEquipGiven
		// records that it was done and is saved with the role.
		if (!needsReload && !actor.startEquipGiven) {
			if (actor.startEquip1 != -1) {
				equipItem(actor.startEquip1, actor);
				System.out.println("“" + actor.nameA + "”第一次加入队伍，读入初始装备<"+actor.startEquip1+">");
			}
			if (actor.startEquip2 != -1) {
				equipItem(actor.startEquip2, actor);
				System.out.println("“" + actor.nameA + "”第一次加入队伍，读入初始装备2<"+actor.startEquip2+">");
			}
			actor.startEquipGiven = true;
		}
		party[0].visible = true;
	}

	public void removeFromParty(int roleIndex) {
		// Finds the first member with roleIndex and stores its position in cursorX and cursorY. It
		// then shifts the entries after it in mapData.actors left by one and drops the last slot.
		// The member moves to waitingRoles, and removeFromPartyArray takes it out of party.
		boolean found = false;
		for (int i = 0; i < party.length; i++) {
			if (party[i].roleIndex == roleIndex) {
				cursorX = party[i].x;
				cursorY = party[i].y;
				int size = mapData.actors.length;
				for (int c = 0; c < size; c++) {
					if (mapData.actors[c] == party[i]) {
						found = true;
					}
					if (found && c < mapData.actors.length - 1) {
						mapData.actors[c] = mapData.actors[(c + 1)];
					}
				}
				waitingRoles.addElement(party[i]);
				gameView.log("“" + party[i].nameA + "”离开队伍");
				removeFromPartyArray(party[i]);
				Actor[] cache = new Actor[(mapData.actors.length - 1)];
				System.arraycopy(mapData.actors, 0, cache, 0, mapData.actors.length - 1);
				mapData.actors = cache;
				break;
			}
		}
	}
	
	public void removeFromPartyArray(Actor actor) {	//清除角色
		// Releases the actor's images and shifts the later members left, then drops the last slot:
		// [A, B, C] without B becomes [A, C, C], then [A, C].
		boolean found = false;
		for (int i = 0; party != null && i < party.length; i++) {
			if (party[i] == actor) {
				actor.releaseImages();
				found = true;
			}
			if (found && i < party.length - 1) {
				party[i] = party[(i + 1)];
			}
		}
		Actor[] cache = new Actor[(party.length - 1)];
		System.arraycopy(party, 0, cache, 0, party.length - 1);
		party = cache;
	}
	
	public String[] loadImageNames() {
		// One name per data16 record, with a "png" ending turned into "ps" the same way as other
		// image names.
		DataFile file = new DataFile("/data/data16.dat");
		String[] names = new String[file.getRecordCount()];
		for (int i = 0; i < file.getRecordCount(); i++) {
			String name = file.getRecord(i).getString(0);
			int pngPos = name.indexOf("png");
			if (pngPos != -1) {
				name = name.substring(0, pngPos) + "ps";
			}
			names[i] = name;
		}
		return names;
	}
	
	/**
	 * storyImage and storyPage are set by setStoryPage.
	 */
	String storyImage;
	int storyPage;
	
	/**
	 * storyImage changes only when text contains "png", with that part replaced by "ps".
	 * storyPage always changes.
	 */
	public void setStoryPage(String text, int value) {
		int pngPos = text.indexOf("png");
		if (pngPos != -1) {
			storyImage = text.substring(0, pngPos) + "ps";
		}
		storyPage = value;
	}

	/**
	 * exp is spent against the threshold in nextExp while it suffices. Each level raises the
	 * threshold by ten times the level before the increase. For example, 250 against 100 at level
	 * 5 gives level 7 with 0 left and a threshold of 210.
	 */
	public void levelUp(Actor actor) {
		while (actor.exp >= actor.nextExp) {	//经验值
			actor.exp -= actor.nextExp;
			// roleLevel is read before applyLevel raises it, so leaving level 5 adds 50 to the
			// threshold.
			actor.nextExp += actor.roleLevel * 10;
			applyLevel(actor);	//应用角色属性
			gameView.log(actor.nameA + " 升级了！！");
		}
	}

	public void applyLevel(Actor actor) {
		// equipBonus is rebuilt first, so the refills below use the current equipment. Each level
		// adds 50 max hp, 15 max mp, 2 attack and 1 defence; crit and agility stay the same.
		recalcStats(actor);	//重新计算属性
		actor.roleLevel++;
		actor.baseMaxHp += 50;
		actor.baseMaxMp += 15;
		// hp and mp are refilled to their new caps, meaning base plus equipment bonus.
		actor.hp = getMaxHp(actor);
		actor.mp = getMaxMp(actor);
		actor.baseAttack += 2;
		actor.baseDefense++;
	}

	/**
	 * Each stat getter returns the base value plus the equipment bonus. recalcStats must have
	 * filled equipBonus first.
	 */
	public int getMaxHp(Actor actor) {
		return actor.baseMaxHp + actor.equipBonus[0];
	}

	public int getMaxMp(Actor actor) {
		return actor.baseMaxMp + actor.equipBonus[1];
	}

	public int getAttack(Actor actor) {
		return actor.baseAttack + actor.equipBonus[2];
	}

	public int getDefense(Actor actor) {
		return actor.baseDefense + actor.equipBonus[3];
	}

	public int getCrit(Actor actor) {
		return actor.baseCrit + actor.equipBonus[4];
	}

	public int getAgility(Actor actor) {
		return actor.baseAgility + actor.equipBonus[5];
	}
	
	// 计算角色的各项值
	public void recalcStats(Actor actor) {
		// The bonuses are rebuilt from zero over the five slots. equipment must not be null.
		actor.equipBonus = new int[6];
		// Adds each equipped item's six stat fields into the matching bonus entry; empty slots add
		// nothing.
		for (int i = 0; i < 5; i++) {
			if (actor.equipment[i] != null) {
				actor.equipBonus[0] += actor.equipment[i].maxHp;
				actor.equipBonus[1] += actor.equipment[i].maxMp;
				actor.equipBonus[2] += actor.equipment[i].attack;
				actor.equipBonus[3] += actor.equipment[i].defense;
				actor.equipBonus[4] += actor.equipment[i].crit;
				actor.equipBonus[5] += actor.equipment[i].agility;
			}
		}
		// hp and mp are clamped to their caps, which can fall after equipment is removed.
		if (actor.hp > getMaxHp(actor)) {
			actor.hp = getMaxHp(actor);
		}
		if (actor.mp > getMaxMp(actor)) {
			actor.mp = getMaxMp(actor);
		}
	}
	
	/**
	 * The monster's attack minus the actor's defence, never below 1. Attack 30 against defence 12
	 * gives 18, and attack 10 gives 1.
	 */
	public int calcDamageToActor(Actor actor, BattleEnemy monster) {
		if (monster.attack > getDefense(actor)) {
			return monster.attack - getDefense(actor);
		} else {
			return 1;
		}
	}
	
	/**
	 * The actor's attack minus the monster's defense, never below 1.
	 */
	public int calcDamageToEnemy(BattleEnemy monster, Actor actor) {
		// Both attack and defence include equipment bonuses. Attack 25 against defence 20 gives 5,
		// and equal values give 1.
		if (getAttack(actor) > monster.defense) {
			return getAttack(actor) - monster.defense;
		} else {
			return 1;
		}
	}

}
