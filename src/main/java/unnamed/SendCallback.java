package unnamed;

/**
 * The outcome of a send panel: exactly one of these is called once.
 */
public interface SendCallback {
	void onSuccess();

	void onFailure();

	void onCancel();
}
