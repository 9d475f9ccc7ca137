/*
 * Keeps the one active Scene and switches between scenes by numeric id. start sets the engine
 * volume to 50 and opens scene 1. changeScene resets and unpauses the engine, unloads the old
 * scene, creates or fetches the new one and calls its load. disposeScene unloads the current scene
 * without replacing it.
 */
package unnamed;

/**
 * Controls screen transitions for menus and gameplay states.
 */
public final class SceneController implements Screen {
    private GameEngine engine = GameEngine.getInstance();
    private Scene scene;

    public void start() {
        engine.setVolume(50);
        changeScene(1);
    }

    public void disposeScene() {
        if (scene != null) {
            scene.unload();
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * Unloads the current scene and switches to the scene with the given id.
     */
    public void changeScene(int sceneId) {
        engine.resetAll();
        engine.setPaused(false);

        if (scene != null) {
            // Music stops only when the battle is over; otherwise it carries on into the next
            // scene.
            if (GameManager.getInstance().battleOver) {
                engine.stopMusic();
            }

            engine.busy = false;
            scene.unload();
            // The reference is dropped before System.gc so the old scene's memory can be reclaimed
            // before the new one allocates.
            scene = null;
            System.gc();
        }

        switch (sceneId) {
            case 1:
                scene = new SplashScreen();
                break;
            case 2:
                scene = new TitleMenu();
                break;
            case 3:
                scene = new StoryScreen();
                break;
            case 4:
                GameManager.getInstance().enterScene();
                // Id 4 reuses the map held by GameManager after enterScene instead of building a
                // new object.
                scene = GameManager.getInstance().mapData;
                break;
            case 5:
                scene = new BattleScreen();
                break;
            case 7:
                scene = new EndScene();
                break;
            default:
                break;
        }

        // sceneId must be 1 to 5 or 7; any other id leaves scene null at this call.
        scene.load();
    }
}
