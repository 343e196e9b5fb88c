package wxd.util;

/**
 * Stand-in for the pay SDK's callback interface (the SDK itself is not part of this project).
 * The SDK calls payFinish when a payment has finished; this stand-in never calls it, so no
 * payment is reported unless a test calls it itself.
 */
public interface OperateGame {
	void payFinish(String s);
}
