/*
 * Receives an exchange's result: order details on success, else a code.
 */
package com.alvito.libgame3;

public interface ExchangeCallback {
	void onSuccess(String orderId, String userId, int amount, String ext);

	void onError(int code, String ext);
}
