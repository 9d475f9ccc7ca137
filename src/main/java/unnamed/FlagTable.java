package unnamed;

/**
 * The event flags, saved with a game, and the runner of the map events. The events of map m are
 * /data/e<m>.dat, record i the event of map object i (whose boxes carry event id i): e0 its
 * commands, each a code and its arguments, e1 the texts the commands name by index. An empty
 * list is no event. The codes and their arguments (a text is an index into e1; an actor -1 is
 * the leader, any other the map object of that index):
 *  0 end                               1 dialog portrait text expression x y face
 *  2 choice flag n text*n: the flag gets 0..n-1   3 unless flag == value go to command index
 *  4 flag = value      5 gold += n     6 item id n     7 battle item id n    8 goods id n
 *  9 add task id      10 remove task id   11 role joins   12 role leaves
 * 13 warp map x y facing   14 battle noEscape n monster*n   15 story page n image
 * 16 the ending       17 path actor speed n (direction limit)*n   18 walk actor x y facing speed
 * 19 push actor facing distance speed direction   20 animation actor action loops
 * 21 bubble actor file action dx dy loops   22 wait for the moves, animations and bubbles
 * started since the last wait   23 faceState = value (13 lets behaviour-0 actors take a step)
 */
public final class FlagTable {
	private static FlagTable instance;

	/** An event is running: the map actors hold (locked) and the leader takes no keys. */
	public boolean active, locked;
	/** While set, each finished move, animation or bubble counts one in stepCount. */
	public boolean recording;
	public int stepCount;
	public int faceState = -1;
	/** Cleared when a lost battle returns to the title. */
	public boolean bgmOn;
	/** Cleared when the ending returns to the title. */
	public boolean rebuildRequired;
	/** The map's origin on the screen, minus the camera (DialogBubble draws expressions there). */
	public int cameraX, cameraY;

	/** The running event (its map object), -1 none. */
	int event = -1;
	private int[] flags = new int[256];
	private int[] code;
	private String[] texts;
	private int pc;
	private int moves;
	private int choiceFlag = -1;

	public static FlagTable getInstance() {
		if (instance == null) {
			instance = new FlagTable();
		}
		return instance;
	}

	public int[] getFlags() {
		return flags;
	}

	/** For a new game: all flags 0, no event. */
	public void reset() {
		flags = new int[256];
		active = locked = recording = false;
		stepCount = moves = 0;
		choiceFlag = event = -1;
	}

	/** Back to the map after a story page; the event goes on there. */
	public void applyState(GameManager game) {
		game.setViewMode((byte) 4);
	}

	/** Starts the event of the current map's object id; returns 1 if it started, else 0. */
	public int runEvent(int id) {
		DataFile file = new DataFile("/data/e" + GameManager.getInstance().mapData.mapId + ".dat");
		if (id >= file.getRecordCount()) {
			return 0;
		}
		DataRecord record = file.getRecord(id);
		code = record.getIntArray(0);
		texts = record.strings;
		if (code.length == 0) {
			return 0;
		}
		pc = 0;
		event = id;
		active = locked = true;
		step();
		return 1;
	}

	/** Runs the event's commands until one waits or the event ends; the map calls it each frame. */
	void step() {
		GameManager game = GameManager.getInstance();
		Level level = game.mapData;
		while (active) {
			if (level.dialog.isActive()) {
				return;
			}
			if (choiceFlag != -1) {
				if (!level.dialog.isChoiceMade()) {
					return;
				}
				flags[choiceFlag] = level.dialog.getSelectedValue();
				choiceFlag = -1;
			}
			if (pc >= code.length) {
				active = locked = false;
				event = -1;
				// A chasing map object's contact paused the map until now.
				GameEngine.getInstance().setPaused(false);
				return;
			}
			Actor a;
			switch (code[pc++]) {
				case 0:
					pc = code.length;
					break;
				case 1:
					level.dialog.showDialog(code[pc], texts[code[pc + 1]], false, code[pc + 2], code[pc + 3], code[pc + 4], code[pc + 5]);
					pc += 6;
					break;
				case 2:
					choiceFlag = code[pc++];
					String[] choices = new String[code[pc++]];
					int[] values = new int[choices.length];
					for (int i = 0; i < choices.length; i++) {
						choices[i] = texts[code[pc++]];
						values[i] = i;
					}
					level.dialog.showChoices(choices, choices.length, 0, values);
					break;
				case 3:
					if (flags[code[pc]] != code[pc + 1]) {
						pc = code[pc + 2];
					} else {
						pc += 3;
					}
					break;
				case 4:
					flags[code[pc++]] = code[pc++];
					break;
				case 5:
					game.gold += code[pc++];
					break;
				case 6:
					game.addItem(code[pc++], code[pc++], true);
					break;
				case 7:
					game.addCard(code[pc++], code[pc++], true);
					break;
				case 8:
					game.addGoods(code[pc++], code[pc++], true);
					break;
				case 9:
					game.addTask(code[pc++]);
					break;
				case 10:
					game.removeTask(code[pc++]);
					break;
				case 11:
					game.joinParty(game.loadRole(code[pc++]));
					level.addRoles(GameManager.roles);
					break;
				case 12:
					game.removeFromParty(code[pc++]);
					break;
				case 13:
					game.clearRoles();
					level.mapId = code[pc++];
					GameManager.party[0].x = code[pc++];
					GameManager.party[0].y = code[pc++];
					GameManager.party[0].setDirection(code[pc++]);
					game.setViewMode((byte) 4);
					return;
				case 14:
					game.noEscape = code[pc++] != 0;
					game.monsters = new BattleEnemy[code[pc++]];
					for (int i = 0; i < game.monsters.length; i++) {
						game.monsters[i] = game.loadMonster(code[pc++]);
					}
					game.setViewMode((byte) 5);
					return;
				case 15:
					game.setStoryPage(texts[code[pc + 1]], code[pc]);
					pc += 2;
					game.storyPagePending = true;
					game.setViewMode((byte) 3);
					return;
				case 16:
					game.endingPending = true;
					game.setViewMode((byte) 3);
					return;
				case 17:
					a = actor(code[pc++]);
					int speed = code[pc++];
					int[] steps = new int[code[pc++]];
					int[] limits = new int[steps.length];
					for (int i = 0; i < steps.length; i++) {
						steps[i] = code[pc++];
						limits[i] = code[pc++];
					}
					a.setPath(steps, limits, speed, false, true);
					move(a, 1);
					break;
				case 18:
					a = actor(code[pc]);
					a.setTargetPath(code[pc + 1], code[pc + 2], code[pc + 3], code[pc + 4], false, true);
					pc += 5;
					move(a, 2);
					break;
				case 19:
					a = actor(code[pc]);
					a.setPushMove(code[pc + 1], code[pc + 2], code[pc + 3], code[pc + 4], false, false, true);
					pc += 5;
					if (a.state != 0) {
						// Actor.runAction counts a finished push of a map object through tileFlags.
						game.tileFlags = new int[] {1};
						game.pushMoving = true;
					}
					move(a, 3);
					break;
				case 20:
					actor(code[pc++]).playAnimation(code[pc++], code[pc++]);
					count();
					break;
				case 21:
					a = actor(code[pc]);
					a.showBubble("/role/" + texts[code[pc + 1]], "/role/", code[pc + 2], code[pc + 3], code[pc + 4], code[pc + 5]);
					a.showingBubble = true;
					pc += 6;
					count();
					break;
				case 22:
					if (stepCount < moves) {
						pc--;
						return;
					}
					recording = false;
					stepCount = moves = 0;
					break;
				case 23:
					faceState = code[pc++];
					break;
			}
		}
	}

	/** The leader (ref < 0) or the map object ref. */
	private Actor actor(int ref) {
		Actor[] actors = GameManager.getInstance().mapData.actors;
		for (int i = 0; ref >= 0 && i < actors.length; i++) {
			if (actors[i].hitBox.eventId == ref) {
				return actors[i];
			}
		}
		return GameManager.party[0];
	}

	/** The leader moves in moveMode, a map object through runAction (state 3). */
	private void move(Actor a, int mode) {
		if (a.state == 0) {
			a.moveMode = (byte) mode;
		} else {
			a.state = 3;
		}
		count();
	}

	private void count() {
		recording = true;
		moves++;
	}
}
