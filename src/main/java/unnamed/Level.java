package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map scene (scene 4). GameManager.enterScene fills it: loader (the map file), the actors
 * (addRoles: the party and the map objects) and the trigger areas (setTriggers); load() then
 * builds the tile map. The leader walks with the arrow keys and the digits 2, 4, 6, 8, the actors
 * and the running event (FlagTable) go on in update, and the right soft key opens the in-game
 * menu.
 */
public class Level implements Scene {
	public int mapId;
	public MapLoader loader;
	public TileMap tileMap;
	public Actor[] actors = new Actor[0];
	/** The leader, party[0]. */
	public Actor player;
	public int playerX, playerY;
	/** Read by Actor; inputBlocked is set while the dialog is open, and holds the chasers. */
	public boolean inCutscene, inputBlocked, loading, transitioning;
	/** Read by Actor: 7 hides a chasing map object that catches the leader. */
	public int sceneMode;
	public FlagTable flagTable = FlagTable.getInstance();
	/** Dropped by GameManager.clearFlags; nothing else holds them. */
	public Object tileLayer, eventLayer, spriteLayer, sceneLayer;
	DialogBubble dialog = new DialogBubble();

	private GameManager game = GameManager.getInstance();
	private GameEngine engine = GameEngine.getInstance();
	private HitBox[] triggers = new HitBox[0];
	private GameCanvas menu;

	/** The party, then the map objects; each gets this level and its images. */
	public void addRoles(Vector roles) {
		actors = new Actor[roles.size() + GameManager.party.length];
		roles.copyInto(actors);
		System.arraycopy(GameManager.party, 0, actors, roles.size(), GameManager.party.length);
		for (int i = 0; i < actors.length; i++) {
			actors[i].setLevel(this);
			actors[i].loadImages();
		}
	}

	/** The trigger areas of the map objects (HitBoxes). */
	public void setTriggers(Vector areas) {
		triggers = new HitBox[areas.size()];
		areas.copyInto(triggers);
	}

	/**
	 * Back from a battle (GameManager.backFromBattle) the actors stay as they were, except the map
	 * object whose event started the battle, which leaves the map. After an escape the rest of
	 * that event is not run: the object comes back when the map is entered again.
	 */
	public void clearActors() {
		for (int i = 0; i < actors.length; i++) {
			if (flagTable.event >= 0 && actors[i].hitBox.eventId == flagTable.event) {
				actors[i].removed = true;
			}
		}
		if (game.escaped) {
			flagTable.active = flagTable.locked = game.escaped = false;
			flagTable.event = -1;
		}
		game.backFromBattle = false;
	}

	/** A contact between actors: Actor runs the event itself, the map has nothing to add. */
	public void markCollided(Actor actor) {
	}

	/** A chasing map object caught the leader: Actor runs the event itself (runScript). */
	public void triggerEvent(int eventId) {
	}

	public void load() {
		player = GameManager.party[0];
		tileMap = new TileMap(GameConfig.screenWidth, GameConfig.screenHeight, loader.tileSize);
		tileMap.setMap(loader.tiles, loader.grid);
		tileMap.obstacles = loader.obstacles;
		tileMap.triggers = triggers;
		tileMap.scrollTo(player.x, player.y);
		engine.ready = true;
	}

	/** GameManager keeps the level and its actors for the return; enterScene rebuilds the rest. */
	public void unload() {
	}

	public void handleInput() {
		if (menu != null) {
			menu.handleInput();
			return;
		}
		if (AudioManager.getInstance().dialogOpen) {
			if (engine.isKeyDown(131072) || engine.isKeyDown(65536) || engine.isKeyDown(32)) {
				AudioManager.getInstance().close();
			}
			return;
		}
		int direction = 0;
		if (!flagTable.active) {
			if (engine.isKeyDown(262144)) {
				engine.clearKeys();
				menu = new GameCanvas();
				game.menuPage = 0;
				// menuActive stays true while the menu is open.
				game.menuActive = true;
				game.selectMenuPage(game.menuPage);
				menu.open();
				return;
			}
			if (engine.isKeyDown(4096) || engine.isKeyDown(4)) {
				direction = 1;
			} else if (engine.isKeyDown(8192) || engine.isKeyDown(256)) {
				direction = 2;
			} else if (engine.isKeyDown(16384) || engine.isKeyDown(16)) {
				direction = 3;
			} else if (engine.isKeyDown(32768) || engine.isKeyDown(64)) {
				direction = 4;
			}
		}
		if (direction != 0) {
			player.setDirection(direction);
		}
		player.moving = direction == 0 ? 0 : 1;
	}

	public void update() {
		AudioManager.getInstance().update();
		if (menu != null) {
			if (game.menuActive) {
				menu.update();
				return;
			}
			menu = null;
		}
		dialog.update();
		dialog.updateAutoAdvance();
		inputBlocked = dialog.isActive();
		flagTable.step();
		// An event may leave the map on the way (a warp, a battle, a story page).
		for (int i = 0; i < actors.length && engine.getScreen().getScene() == this; i++) {
			actors[i].update();
		}
	}

	public void render(Graphics g) {
		tileMap.paint(g, 0, 0);
		flagTable.cameraX = -tileMap.posX;
		flagTable.cameraY = -tileMap.posY;
		// Lower on the map is nearer: actors are drawn by y.
		for (int i = 1; i < actors.length; i++) {
			Actor actor = actors[i];
			int j = i;
			for (; j > 0 && actors[j - 1].y > actor.y; j--) {
				actors[j] = actors[j - 1];
			}
			actors[j] = actor;
		}
		for (int i = 0; i < actors.length; i++) {
			actors[i].render(g, tileMap.posX, tileMap.posY);
		}
		dialog.paint(g);
		if (menu != null) {
			menu.paint(g);
		}
		AudioManager.getInstance().paint(g);
	}
}
