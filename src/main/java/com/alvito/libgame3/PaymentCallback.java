/*
 * Told when the card payment page ends, by its script or the back key.
 */
package com.alvito.libgame3;

public interface PaymentCallback {
	void onFinish();
}
