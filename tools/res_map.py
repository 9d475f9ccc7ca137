"""The maps and their events: start place (data08), maps (data10), /map/*.map, map objects
(/data/m<id>), events (/data/e<id>.dat, read by FlagTable), dialog portraits (data05) and
expressions (data13), tasks (data11), goods (data15), the story text and the map sprites.
Run from tools/; the roles (res_roles.py) walk here and monster 0 of data04 (res_battle.py) is
fought here."""
import res

T = 16  # tile size

# data08: start map, x, y, facing (1 up 2 down 3 left 4 right), second x, y.
res.table("/data/data08.dat", [1] * 6, [[0, 240, 400, 2, 240, 400]])
# data10: name, map file, battle background (0 grass, 1 snow, 2 cave), flag, unused, title.
res.table("/data/data10.dat", [2, 2, 1, 1, 1, 2], [
    ["青石村", "town.xml", 0, 0, 0, "青石村"],
    ["北郊田野", "field.xml", 0, 0, 0, "北郊田野"],
])


def tilemap(name, cols, rows, ground, block, boxes):
    """A .map: two tile images (frame 1 ground, frame 2 obstacle), the grid column by column,
    the obstacles (x, y, w, h) in pixels, drawn with the obstacle tile."""
    base = name.replace(".map", "")
    res.png("/map/%s0.png" % base, T, T, ground)
    res.png("/map/%s1.png" % base, T, T, block)
    grid = [[1] * rows for _ in range(cols)]
    for x, y, w, h in boxes:
        for c in range(x // T, (x + w) // T):
            for r in range(y // T, (y + h) // T):
                grid[c][r] = 2
    recs = [[0, "%s0.png" % base, [0]], [0, "%s1.png" % base, [1]],
            [1, "", [1, 0, 0, 0, T, T, 0, 0]], [1, "", [2, 1, 0, 0, T, T, 0, 0]]]
    recs += [[3, "", col] for col in grid] + [[4, "", list(b)] for b in boxes]
    res.table("/map/" + name, res.ANIM_TYPES, recs)


tilemap("town.map", 30, 40, 0x6a9a4a, 0x806050, [(48, 48, 96, 80), (320, 160, 48, 48)])
tilemap("field.map", 30, 40, 0x90b050, 0x707070, [(64, 256, 48, 48), (352, 160, 64, 32)])


def sprite(name, w, h, colours):
    """A map sprite /role/<name>.ani: one w x h cell a colour; actions 0-3 stand (down, up, left,
    right) and 4-7 walk, on cell 0 except where colours gives more (the chest's action 1 is the
    open one)."""
    img = name + ".png"
    res.png("/role/" + img, w * len(colours), h, colours[0])
    frames = [[i, 0, w * i, 0, w, h, 0, 0] for i in range(len(colours))]
    res.ani("/role/%s.ani" % name, [(0, img)], frames,
            [[a if a < len(colours) else 0, 4] for a in range(8)])


for i, rgb in enumerate([0x3060c0, 0x30a060, 0xa07030, 0x9050b0, 0x505050]):
    sprite("N_role%d" % i, 24, 32, [rgb])
sprite("N_elder", 24, 32, [0xc0c0c0])
sprite("N_villager", 24, 32, [0xd0a070])
sprite("N_bandit", 28, 32, [0x806040])
sprite("N_chest", 24, 20, [0x8b5a2b, 0xffd700])
sprite("E_mark", 12, 16, [0xff2020])
res.png("/role/N_block.ps", 24, 24, 0x909090)
# Dialog portraits (data05 e1, under /role/).
for name, rgb in [("F_elder", 0xc0c0c0), ("F_villager", 0xd0a070), ("F_role0", 0x3060c0), ("F_role1", 0x30a060)]:
    res.png("/role/%s.ps" % name, 48, 48, rgb)

# data05: speaker name, portrait image, portrait animation (record 4 speaks without a name).
ELDER, VILLAGER, HERO, GIRL, NARRATOR = range(5)
res.table("/data/data05.dat", [2, 2, 2], [
    ["村长", "F_elder.png", ""], ["村民", "F_villager.png", ""], ["云飞", "F_role0.png", ""],
    ["青萝", "F_role1.png", ""], ["", "", ""]])
# data13: name, animation, its action (record 0 is "none").
res.table("/data/data13.dat", [2, 2, 1], [["", "", 0], ["惊讶", "E_mark.xml", 0]])
res.table("/data/data11.dat", [2], [["打败北郊田野的山贼"]])
res.table("/data/data15.dat", [2], [["村长的信"]])

# /data/m<id>: name, x, y, w, h, image ("" trigger area, .xml sprite, .png still), behaviour,
# kind, flag (-1 none), op (1 ==), value, facing, solid, animated, reached, shadow.
M_TYPES = [2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2]


def obj(name, x, y, w, h, image="", behaviour=1, kind=2, flag=-1, value=0, facing=2):
    return [name, x, y, w, h, image, behaviour, kind, flag, 1, value, facing, 0, 0, 0, ""]


# Flags: 1 the elder's choice, 2 the task taken, 3 the chest opened, 4 the story page seen,
# 5 the bandit beaten, 6 石磊 joined.
res.table("/data/m0", M_TYPES, [
    obj("村长", 160, 200, 20, 20, "N_elder.xml"),
    obj("村民", 300, 300, 20, 20, "N_villager.xml", behaviour=2),
    obj("宝箱", 400, 120, 20, 16, "N_chest.xml", flag=3, value=0),
    obj("开着的宝箱", 400, 120, 20, 16, "N_chest.xml", flag=3, value=1, facing=1),
    obj("北门", 224, 0, 32, 16, kind=0),
    # The leader steps 5 pixels from x and y multiples of 5: this box's edges are where his box
    # comes to touch it, and a push needs the touch.
    obj("石块", 98, 501, 21, 21, "N_block.png", behaviour=7),
    obj("石碑", 360, 440, 48, 32, kind=0, flag=4, value=0),
])
res.table("/data/m1", M_TYPES, [
    # In sight of the south gate (the camera shows y 320 to 640 there): he wanders, and chases
    # the leader within 50 pixels (GameManager.tileSize).
    obj("山贼", 240, 440, 24, 24, "N_bandit.xml", behaviour=3, flag=5, value=0),
    obj("村长", 240, 80, 20, 20, "N_elder.xml"),
    obj("南门", 224, 624, 32, 16, kind=0),
])

# Events (FlagTable): one list a map object, commands as in FlagTable; strings in a command are
# texts ("#" and a digit colour what follows, TextLayout), ("at", name) marks a place and
# ("to", name) is its command index.
END, TALK, CHOOSE, UNLESS, SET, GOLD, ITEM, CARD, GOODS, TASK, UNTASK, JOIN, LEAVE, WARP, \
    BATTLE, STORY, ENDING, PATH, WALK, PUSH, ANIM, BUBBLE, WAIT, FACE = range(24)


def talk(who, text, expression=0, x=0, y=0):
    return [TALK, who, text, expression, x, y, 0]


def events(name, evs):
    recs = []
    for ev in evs:
        texts, ints, places, jumps = [], [], {}, []
        for cmd in ev:
            for v in cmd:
                if isinstance(v, tuple):
                    if v[0] == "at":
                        places[v[1]] = len(ints)
                        continue
                    jumps.append((len(ints), v[1]))
                    v = 0
                elif isinstance(v, str):
                    texts.append(v)
                    v = len(texts) - 1
                ints.append(v)
        for at, place in jumps:
            ints[at] = places[place]
        recs.append([ints, texts])
    res.table(name, [5, 3], recs)


events("/data/e0.dat", [
    # The elder: a choice, gold and a task once, and a companion.
    [[UNLESS, 2, 0, ("to", "taken")],
     talk(ELDER, "年轻人，北郊的#4山贼#0又来抢粮食了。你愿意去赶走他们吗？", 1, 160, 180),
     [CHOOSE, 1, 2, "愿意", "不愿意"],
     [UNLESS, 1, 0, ("to", "no")],
     talk(ELDER, "太好了！这一百两银子给你做路费。"), [GOLD, 100], [TASK, 0], [SET, 2, 1],
     talk(GIRL, "我也一起去！"), [JOIN, 1], [END],
     [("at", "no")], talk(ELDER, "唉，那你再想想吧。"), [END],
     [("at", "taken")], talk(ELDER, "山贼就在北门外的田野里。")],
    # The villager: surprise, then a word; once the task is taken, the villager's brother 石磊 joins, once.
    [[BUBBLE, 1, "E_mark.ani", 0, 0, -36, 1], [WAIT], talk(VILLAGER, "今天天气真好。"),
     [UNLESS, 2, 1, ("to", "end")], [UNLESS, 6, 0, ("to", "end")],
     talk(VILLAGER, "你要去赶走山贼？让我哥哥石磊跟你一起去吧！"), [JOIN, 2], [SET, 6, 1], [("at", "end")]],
    # The chest: opens once (flag 3), gives equipment, a battle item and goods.
    [[UNLESS, 3, 0, ("to", "empty")], [WALK, 2, 400, 120, 1, 1], [WAIT],
     talk(HERO, "箱子里有一把青锋剑、一包金创药和一封信。"), [ITEM, 0, 1], [CARD, 0, 1], [GOODS, 0, 1],
     [SET, 3, 1], [END], [("at", "empty")], talk(HERO, "箱子是空的。")],
    [],
    # The north gate.
    [[WARP, 1, 240, 600, 1]],
    [],
    # The stone tablet: story page 2, once.
    [[UNLESS, 4, 0, ("to", "seen")], [SET, 4, 1], [STORY, 2, "CG_1.png"], [("at", "seen")]],
])
events("/data/e1.dat", [
    # The bandit: a battle, then he is gone.
    [[BATTLE, 0, 1, 0], [SET, 5, 1], talk(HERO, "山贼逃走了，回去告诉村长吧。")],
    # The elder in the field: the ending once the bandit is beaten.
    [[UNLESS, 5, 1, ("to", "not yet")], talk(ELDER, "你赶走了山贼，青石村得救了！"), [UNTASK, 0],
     [ENDING], [("at", "not yet")], talk(ELDER, "山贼还在附近，千万小心。")],
    # The south gate.
    [[WARP, 0, 240, 40, 2]],
])

text = ("<gs1:>青石村坐落在群山之间。\r\n这一年秋天，\r\n北郊来了一伙山贼，\r\n"
        "村民们整日提心吊胆。\r\n少年云飞决定\r\n去找村长商量对策。<gs1/>\r\n"
        "<gs2:>石碑上刻着：\r\n此村百年前\r\n也曾遭遇山贼，\r\n是一位少年\r\n带领村民赶走了他们。<gs2/>\r\n"
        "<gsEnd:>山贼被赶走了，\r\n青石村又恢复了平静。\r\n云飞的故事\r\n在村中流传了下去。\r\n全剧终<gsEnd/>\r\n")
with open(res.path("/doc/text.txt"), "w", encoding="utf-8", newline="") as f:
    f.write(text)
# The story pictures: the intro's animation, the ending's and the stone's, 240 x 120.
res.png("/ui/UI_CG02.png", 240, 120, 0x304060)
res.ani("/ui/UI_CG02.ani", [(0, "UI_CG02.png")], [[0, 0, 0, 0, 240, 120, 0, 0]], [[0, 10]])
res.png("/ui/CG_6.png", 240, 120, 0x605030)
res.png("/ui/CG_1.ps", 240, 120, 0x505050)
# The dialog's "more pages" arrow.
res.png("/ui/UI-arrow3.png", 12, 8, 0xffffff)
