"""Images only the in-game menu pages load (GameMenu, SelectPanel); the frame and button images
GameCanvas shares with the title and the number and name sheets it shares with the battle are
written by those scripts."""
import res

if __name__ == "__main__":
    # GameMenu: five 22-high rows, 10 apart, fit above the panel's buttons; the icon sheets are five
    # 40-wide cells.
    res.png("/ui/UI-caidan13.png", 120, 22, 0x2a4f8f)
    res.png("/ui/UI-caidan14.png", 120, 22, 0xf0a030)
    res.png("/ui/UI-caidan24.png", 200, 20, 0x6080c0)
    res.png("/ui/UI-caidan23.png", 200, 20, 0xffd070)
    # SelectPanel: the experience bar is cut like the HP bar UI-kuan5 (70 x 6); attrIcon is seven
    # 25 x 13 cells; UI-num0 is ten digit cells.
    res.png("/ui/UI-kuan7.png", 70, 6, 0x40c040)
    res.png("/ui/UI-shuxing.png", 175, 13, 0xd0d0a0)
    res.png("/ui/UI-strLevel.png", 30, 13, 0xd0d0a0)
    res.png("/ui/UI-num0.png", 70, 9, 0xffffff)
    res.png("/ui/iconMoney.png", 16, 14, 0xffd700)
