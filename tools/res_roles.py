"""The five roles of /data/data01.dat (their names are Names.roleNames)."""
import res

NAMES = ["云飞", "青萝", "石磊", "月华", "墨尘"]

# e0 name, e1 battle portrait, e2 battle sprite, e3 map sprite, then ints: e4 level, e5 exp,
# e6 next exp, e7 HP, e8 max HP base, e9 MP, e10 max MP base, e11 attack, e12 defence, e13 crit,
# e14 agility, e15 and e16 first equipment ids (-1 none), e17 facing, e18 skill base, e19 hit count.
STATS = [
    [1, 0, 100, 120, 120, 40, 40, 22, 8, 5, 10, 0, -1, 2, 0, 0],
    [1, 0, 100, 90, 90, 70, 70, 16, 6, 5, 14, -1, -1, 2, 5, 0],
    [1, 0, 100, 150, 150, 20, 20, 26, 12, 3, 6, -1, -1, 2, 10, 0],
    [1, 0, 100, 80, 80, 90, 90, 14, 5, 4, 12, -1, -1, 2, 15, 0],
    [1, 0, 100, 110, 110, 50, 50, 20, 9, 8, 16, -1, -1, 2, 17, 0],
]

if __name__ == "__main__":
    recs = []
    for i, name in enumerate(NAMES):
        recs.append([name, "P_role%d.png" % i, "R_role%d.xml" % i, "N_role%d.xml" % i] + STATS[i])
    res.table("/data/data01.dat", [2, 2, 2, 2] + [1] * 16, recs)
