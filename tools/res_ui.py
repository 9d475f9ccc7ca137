"""Splash and title: the images SplashScreen, TitleMenu and AudioManager load, the title sprite
and soft-key button animations, /doc/info.txt and the title music. Run from tools/."""
import res

# Splash (mp) and logo (cp) pictures, drawn centred.
res.png("/ui/mp.png", 160, 80, 0x3060a0)
res.png("/ui/cp.png", 160, 80, 0xc08030)

# Title: the background slides up by half the screen, so it is 320 + 160 tall.
res.png("/ui/menuBack.png", 240, 480, 0x284878)
res.png("/ui/title.png", 200, 80, 0xd0a040)
res.png("/ui/menuStr.png", 80, 7 * 20, 0xf0f0e0)     # seven 20 px labels, one a menu id
res.png("/ui/bigArrow.png", 12, 20, 0xffe060)
res.png("/ui/arrow.png", 8, 12, 0xffe060)
res.png("/ui/leaf2.png", 6, 6, 0x60c040)
res.png("/ui/button_queding.png", 36, 16, 0x40a040)   # confirm
res.png("/ui/button_fanhui.png", 36, 16, 0xa04040)    # back
res.png("/ui/UI-rect0.png", 44, 20, 0x6dd1ff)
# The framed panel: corners, tiled background, horizontal and vertical edges.
res.png("/ui/UI-cornerTop.png", 12, 12, 0xe0c080)
res.png("/ui/UI-cornerBottom.png", 12, 12, 0xe0c080)
res.png("/ui/frameBack.png", 16, 16, 0x30506a)
res.png("/ui/lineRow.png", 16, 3, 0xc0a060)
res.png("/ui/lineCol.png", 3, 16, 0xc0a060)

# The title sprite: two 24 x 16 cells shown in turn.
res.png("/ui/T_he.png", 48, 16, 0xf8f8f8)
res.ani("/ui/T_he.ani", [(0, "T_he.png")],
        [[0, 0, 0, 0, 24, 16, 0, 0], [1, 0, 24, 0, 24, 16, 0, 0]], [[0, 3, 1, 3]])
# The "press a key" button of the story and battle screens.
res.png("/ui/UI_anniu.png", 16, 16, 0xffcc00)
res.ani("/ui/UI_anniu.ani", [(0, "UI_anniu.png")], [[0, 0, 0, 0, 16, 16, 0, 0]], [[0, 8]])

res.midi("/sound/piantou.mid")

CONTROLS = ("【操作说明】\r\n方向键或数字键2、4、6、8：移动、选择\r\n确定键或数字键5：确认、翻到下一句对话\r\n"
            "左软键：确认\r\n右软键：返回、取消，在地图上打开菜单\r\n"
            "【地图】\r\n走到人物身边即可对话，碰到敌人进入战斗。菜单的状态页可查看队员的属性、生命、内力、"
            "经验和金钱，系统页可保存和读取进度、调节音量、查看帮助、回到标题。\r\n"
            "【战斗】\r\n每回合为每名队员选择攻击、技能、物品或逃跑。技能消耗内力，"
            "胜利后获得经验和金钱，经验足够时等级提升。\r\n"
            "【存档】\r\n游戏有三个存档位置，请经常存档。\r\n")
INFO = ("<introduction:>【游戏简介】\r\n少年云飞离开山村，与同伴一路结识新友，"
        "斩妖除魔，揭开身世之谜。游戏采用回合制战斗，可培养五名角色、学习技能、收集装备。\r\n<introduction/>"
        "<help_free:><help_nokia:>" + CONTROLS + "<help_nokia/><help_free/>"
        "<help_sms:><help_nokia:>" + CONTROLS +
        "【道具购买】\r\n战斗中可以通过短信购买立即结束战斗、原地复活等服务，"
        "购买后请立即存档。\r\n<help_nokia/><help_sms/>"
        "<about:>【关于我们】\r\n本游戏由独立制作小组开发。\r\n如有问题或建议，欢迎通过游戏网站与我们联系。\r\n<about/>")
with open(res.path("/doc/info.txt"), "w", encoding="utf-8", newline="") as f:
    f.write(INFO)
