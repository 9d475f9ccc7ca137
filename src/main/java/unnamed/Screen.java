package unnamed;

/**
 * The scene switcher the engine owns (SceneController): start() opens the first scene,
 * changeScene(id) replaces the current one, getScene() returns it.
 */
public interface Screen {

	public void start();

	public void changeScene(int sceneId);

	public Scene getScene();

	public void disposeScene();

	public void onShow();

	public void onHide();
}
