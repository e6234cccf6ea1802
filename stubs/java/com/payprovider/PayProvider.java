package com.payprovider;

/**
 * Stand-in for the payment provider's billing service, which can't be had here. It takes no
 * money and answers every order unpaid.
 */
public class PayProvider {

	/** Hands an order to the provider; true when it was paid. */
	public static boolean pay(String orderId, String money) {
		return false;
	}
}
