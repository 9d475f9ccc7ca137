package unnamed;

/**
 * STAND-IN, not part of the game: the SMS billing (sending the purchase message of a billing
 * point) is an operator service this build has no access to. This stand-in sends nothing and
 * always answers unpaid, so every purchase prompt ends in onFailure.
 */
final class SmsSender {

	static boolean send(ItemData item) {
		return false;
	}
}
