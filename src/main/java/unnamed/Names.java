package unnamed;

/**
 * Fixed UI names.
 */
public final class Names {
	/** The five role names, as entry 0 of /data/data01.dat. */
	public static String[] roleNames = {"云飞", "青萝", "石磊", "月华", "墨尘"};
	public static String[] labels = roleNames;

	/** Battle menu hints, one a battle action (0 attack, 1 skill, 2 paid finish, 3 item, 4 menu, 5 flee). */
	public static String[] menuLabelsNormal = {"普通攻击", "使用技能", "使用物品", "查看状态", "逃离战斗"};
	public static String[] menuLabelsFull = {"普通攻击", "使用技能", "立即结束战斗", "使用物品", "查看状态", "逃离战斗"};

	/** Item info prefixes: [0] the HP lines, [1] the MP lines. */
	public static String[] statLabels = {"生命+", "内力+"};
}
