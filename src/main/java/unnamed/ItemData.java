/*
 * Holds the display texts, icon path, level and cost of one item. The getters are public and the
 * setters package-private, so only code in this package fills it.
 */
package unnamed;

/**
 * Item descriptor holding texts, icon path, level and cost.
 */
public class ItemData {
    private String name;
    private String title;
    private String subtitle;
    private String iconPath;
    private String description;
    /**
     * A number never set reads as 0 and a text never set reads as null.
     */
    private int level;
    private int cost;

    public int getLevel() {
        return level;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCost() {
        return cost;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    void setName(String name) {
        this.name = name;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setCost(int cost) {
        this.cost = cost;
    
    }

    void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    void setLevel(int level) {
        this.level = level;
    }

    void setDescription(String description) {
        this.description = description;
    }
    
}
