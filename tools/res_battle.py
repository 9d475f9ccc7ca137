"""Battle data and placeholders: monsters (data04), equipment (data03), battle items (data06),
skills (data07), item icon names (data16), tips (data12), the images, animations and music that
BattleScreen loads. Run from tools/ after res_roles.py."""
import os
import res

# data04, BattleEnemy.load: name, animation, HP, attack, defense, exp, gold, dropped card id,
# its chance %, dropped equipment id, its chance %, skill ids (a monster with skills casts). The
# bandit's experience is a role's first level (data01 e6).
MONSTERS = [
    ["山贼", "E_shanzei.xml", 60, 18, 4, 100, 20, 0, 50, 1, 20, []],
    ["野狼", "E_yelang.xml", 45, 16, 3, 20, 10, 1, 30, 2, 10, []],
    ["妖道", "E_yaodao.xml", 90, 20, 5, 60, 40, 3, 40, 3, 30, [0]],
]
res.table("/data/data04.dat", [2, 2] + [1] * 9 + [5], MONSTERS)

# data03, Tile.load: name, slot 0-4, bonuses to max HP, max MP, attack, defence, crit, agility.
res.table("/data/data03.dat", [2] + [1] * 7, [
    ["青锋剑", 0, 0, 0, 6, 0, 3, 0],
    ["布衣", 1, 20, 0, 0, 3, 0, 0],
    ["草鞋", 4, 0, 0, 0, 0, 0, 5],
    ["护身符", 3, 0, 15, 0, 0, 2, 0],
    ["铁盔", 2, 10, 0, 0, 2, 0, 0],
])

# data06 in RoleData field order: name, type (3 revives), owned at start (enabled), level,
# quality, visible, description, price, icon (text after the description), icon column, special,
# count, flat HP, flat MP, HP %, MP %.
res.table("/data/data06.dat", [2, 1, 1, 1, 1, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1], [
    ["金创药", 1, 1, 1, 0, 1, "恢复生命", 20, "", 0, 0, 3, 50, 0, 0, 0],
    ["回气丹", 2, 1, 1, 0, 1, "恢复内力", 30, "", 1, 0, 2, 0, 30, 0, 0],
    ["还魂丹", 3, 1, 1, 0, 1, "复活倒下的队员", 100, "", 2, 0, 1, 0, 0, 50, 0],
    ["大还丹", 1, 0, 1, 0, 1, "恢复全部生命和内力", 200, "", 3, 0, 0, 0, 0, 100, 100],
])

# data07, Potion.load: name, effect text, MP cost, level, kind (0 attack, 1 heal, 2 restrain),
# scope (0 one, 1 all), mode (1 the caster walks up), heal %, damage %, shake frame, shake time.
# Each role's skills start at its skill base (data01 e18): 0, 5, 10, 15, 17.
A, H, R = 0, 1, 2
res.table("/data/data07.dat", [2, 2] + [1] * 9, [
    ["疾风斩", "单体伤害150%", 5, 1, A, 0, 1, 0, 150, 2, 4],
    ["横扫千军", "全体伤害120%", 10, 2, A, 1, 1, 0, 120, 0, 0],
    ["火雨术", "单体伤害180%", 12, 3, A, 0, 0, 0, 180, 2, 5],
    ["爆炎", "全体伤害150%", 18, 4, A, 1, 0, 0, 150, 2, 5],
    ["焚天", "全体伤害250%", 30, 6, A, 1, 0, 0, 250, 0, 0],
    ["回春术", "单体恢复生命40%", 8, 1, H, 0, 0, 40, 0, 0, 0],
    ["甘霖", "全体恢复生命30%", 15, 2, H, 1, 0, 30, 0, 0, 0],
    ["陨石", "单体伤害160%", 12, 3, A, 0, 0, 0, 160, 2, 5],
    ["雷电", "全体伤害140%", 18, 4, A, 1, 0, 0, 140, 0, 0],
    ["焚屏", "全体伤害240%", 30, 6, A, 1, 0, 0, 240, 0, 0],
    ["破甲拳", "单体伤害150%", 5, 1, A, 0, 1, 0, 150, 2, 4],
    ["魅惑", "敌人下回合不能出手", 10, 1, R, 0, 0, 0, 0, 0, 0],
    ["旋风", "单体伤害160%", 12, 3, A, 0, 0, 0, 160, 0, 0],
    ["旋风阵", "全体伤害130%", 18, 4, A, 1, 0, 0, 130, 0, 0],
    ["狂风", "全体伤害200%", 30, 6, A, 1, 0, 0, 200, 0, 0],
    ["清心诀", "单体恢复生命50%", 8, 1, H, 0, 0, 50, 0, 0, 0],
    ["月影斩", "单体伤害160%", 8, 1, A, 0, 1, 0, 160, 0, 0],
    ["墨影刺", "单体伤害160%", 8, 1, A, 0, 1, 0, 160, 0, 0],
    ["墨染", "全体伤害130%", 15, 2, A, 1, 1, 0, 130, 0, 0],
])

# data16: icon sheet names under /ui/ (record 1 holds the battle item icons, 18 px cells).
res.table("/data/data16.dat", [2], [["icon_equip.png"], ["icon_item.png"]])
# data12: texts read by GameManager.newPet.
res.table("/data/data12.dat", [2], [["提示%d：记得常去存档。" % i] for i in range(15)])


def anim(name, w, h, rgb, actions, folder="/battle/", frames=None, at=[]):
    """One flat image; frame 0 the whole image, then frames given as (x, y, w, h); each action a
    list of (frame, ticks); at [dx, dy]: frame 0 is painted with its top-left there."""
    img = name.split("/")[-1].replace(".ani", ".png")
    res.png(folder + img, w, h, rgb)
    rows = [[0, 0, 0, 0, w, h, 0, 0] + at] + [[i + 1, 0, x, y, fw, fh, 0, 0]
                                         for i, (x, y, fw, fh) in enumerate(frames or [])]
    res.ani(folder + name, [(0, img)], rows, [[v for ft in a for v in ft] for a in actions])


# Roles (R_role<i>.ani, data01 e2): 0 idle, 1 walk up, 2 walk back, 3 attack, 4 hit, 5 down,
# 6 victory, 7 victory hold, 8 use an item, 9 cast, 10 and 11 walking skills (role 2 has no 11).
ROLE_RGB = [0x3060c0, 0x30a060, 0xa07030, 0x9050b0, 0x505050]
for i, rgb in enumerate(ROLE_RGB):
    acts = [[(0, 4)], [(0, 2)], [(0, 2)], [(0, 3), (1, 3)], [(1, 3)], [(2, 1)], [(0, 6)], [(0, 1)],
            [(0, 6)], [(0, 6)], [(0, 3), (1, 3)] * 2, [(0, 3), (1, 3)] * 2]
    anim("R_role%d.ani" % i, 32, 48, rgb, acts[:11] if i == 2 else acts,
         frames=[(0, 0, 32, 40), (0, 24, 32, 24)])
    res.png("/battle/P_role%d.ps" % i, 22, 30, rgb)

# Monsters: 0 idle, 1 walk up, 2 walk back, 3 attack, 4 hit, 5 cast (casters only).
for m, rgb in zip(MONSTERS, [0x806040, 0x707070, 0x602080]):
    acts = [[(0, 4)], [(0, 2)], [(0, 2)], [(0, 3), (1, 3)], [(1, 3)]] + ([[(0, 8)]] if m[11] else [])
    anim(m[1].replace(".xml", ".ani"), 40, 48, rgb, acts, frames=[(0, 0, 40, 40)])

# Effects (one action each, two for the screen-filling skills) and markers; four steps, so a
# skill's shake frame (data07) can fall on step 2.
for name, w, h, rgb, n, folder in [
        ("B_huoyushi.ani", 60, 80, 0xff6020, 1, "/battle/"), ("B_baohuo.ani", 70, 70, 0xff3000, 1, "/role/"),
        ("B_fenping01.ani", 120, 100, 0xff8000, 2, "/battle/"), ("B_yunshi.ani", 60, 80, 0x806040, 1, "/battle/"),
        ("N_leidian.ani", 40, 120, 0xffff80, 1, "/role/"), ("B_fenping02.ani", 120, 100, 0x80c0ff, 2, "/battle/"),
        ("B_xuanfeng.ani", 40, 40, 0xc0e0c0, 1, "/battle/"), ("B_meihuo.ani", 20, 16, 0xff80c0, 1, "/battle/"),
        ("B_zhiliao.ani", 40, 50, 0x80ff80, 1, "/battle/"), ("UI_xiaoshi.ani", 40, 48, 0xe0e0e0, 1, "/battle/"),
        ("B_shouji.ani", 30, 30, 0xffffff, 1, "/battle/"), ("UI_zhibiao.ani", 14, 10, 0xffff00, 1, "/battle/"),
        ("BK_caodi.ani", 240, 118, 0x80b0e0, 1, "/battle/"), ("BK_shuicao.ani", 30, 20, 0x408030, 1, "/battle/")]:
    # The sky is painted from the screen's top-left (0, 0).
    anim(name, w, h, rgb, [[(0, 3)] * 4] * n, folder, at=[0, 0] if name == "BK_caodi.ani" else [])
if not os.path.exists(res.path("/ui/UI_anniu.ani")):
    anim("UI_anniu.ani", 16, 16, 0xffcc00, [[(0, 8)]], "/ui/")

# Backgrounds (data10 e2: 0 grass, 1 snow, 2 cave).
res.png("/battle/BK-zaodi1.png", 240, 142, 0x4a7a30)
res.png("/battle/BK-xuedi.png", 240, 259, 0xd8e0e8)
res.png("/battle/BK-xuedi2.png", 240, 120, 0x90a0c0)
res.png("/battle/BK-shandong.png", 240, 260, 0x40382c)

# Status strip and menus, cut as BattleScreen cuts them.
res.png("/battle/UI-mingzi.png", 37 * 5, 13, 0x202040)
res.png("/battle/UI-mainMenu.png", 40 * 6, 24, 0x604020)
for name, cells in [("qx", 5), ("ssm", 5), ("pjl", 5), ("lc", 2), ("lzs", 2)]:
    res.png("/battle/skill_%s.png" % name, 40 * cells, 24, 0x204060)
res.png("/battle/UI-kuan.png", 8, 30, 0xc0a040)
res.png("/battle/UI-kuan0.png", 6, 24, 0x806020)
res.png("/battle/UI-kuan8.png", 6 * 11, 6, 0xffffff)
res.png("/battle/UI_NUM.png", 10 * 10, 14, 0xffffff)
res.png("/battle/UI_NUM1.png", 13 * 10, 18, 0xffe040)
res.png("/battle/UI_NUM_2.png", 8 * 10, 10, 0xff4040)
res.png("/battle/UI_NUM_3.png", 8 * 10, 10, 0x4080ff)
res.png("/battle/UI_B_jiantou.png", 12, 12, 0xffff00)
res.png("/battle/UI-miss.png", 30, 12, 0xc0c0c0)
res.png("/ui/icon_item.ps", 18 * 4, 18, 0xc08040)
res.png("/ui/icon_equip.ps", 18 * 5, 18, 0x8080c0)
# Bars shared with the status page (70 x 6, as res_menu.py cuts UI-kuan7) and the item panel.
for name, w, h, rgb in [("UI-kuan5", 70, 6, 0xe02020), ("UI-kuan6", 70, 6, 0x2040e0), ("UI-kuan8", 70, 6, 0x202020),
                        ("number_1", 60, 7, 0xffffff), ("hand", 16, 16, 0xffe0c0), ("scrollbar", 8, 8, 0x5dc7ec),
                        ("button_chakan", 30, 14, 0x806040)]:
    res.png("/ui/%s.png" % name, w, h, rgb)
# Shared with the title and story screens: written only when their scripts have not.
for name, w, h, rgb in [("UI-rect0", 8, 8, 0x6dd1ff), ("button_fanhui", 30, 14, 0x806040)]:
    if not os.path.exists(res.path("/ui/%s.png" % name)):
        res.png("/ui/%s.png" % name, w, h, rgb)

for name in ["zhandou", "win", "lose"]:
    res.midi("/sound/%s.mid" % name)
