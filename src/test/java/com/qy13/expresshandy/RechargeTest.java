/*
 * Checks recharging. A valid whole amount places an order with the server and opens the pay screen
 * with the money and order id, and the order can also be placed for another account. Zero, empty,
 * decimal or too-large amounts are refused. On the pay screen, a click reports that payment is not
 * done and closes the screen with RESULT_CANCELED.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.qy13.expresshandy.pay.PayDemoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RechargeTest extends AppTest {

	private static Intent recharge(RechargeActivity recharge, String money) {
		type(recharge, R.id.money, money);
		recharge.findViewById(R.id.btn_confirm).performClick();
		// The pay screen opens after the server's order answer, so the helper waits for a started
		// screen before taking it.
		await(() -> shadowOf(recharge).peekNextStartedActivity() != null);
		return nextStarted(recharge);
	}

	@Test
	public void orderOnServerThenPayScreen() {
		login("payer", PASSWORD);
		RechargeActivity own = start(RechargeActivity.class);
		assertTrue(text(own, R.id.youhui).length() > 0);
		Intent pay = recharge(own, "20");
		assertStarted(PayDemoActivity.class, pay);
		assertEquals("20", pay.getStringExtra("money"));
		// The order id returned for the order begins with O.
		assertTrue(pay.getStringExtra("orderid").startsWith("O"));

		RechargeActivity other = start(RechargeActivity.class);
		// Clicking trzh shows the other-account field, and the order is then placed for the
		// account typed there.
		other.findViewById(R.id.trzh).performClick();
		assertEquals(View.VISIBLE, other.findViewById(R.id.otherzhView).getVisibility());
		type(other, R.id.otherzh, "courier");
		assertStarted(PayDemoActivity.class, recharge(other, "50"));
	}

	@Test
	public void zeroOrEmptyAmountRefusedBeforeAnyCall() {
		RechargeActivity recharge = start(RechargeActivity.class);
		type(recharge, R.id.money, "0");
		recharge.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入有效金额！", dialogMessage());
		type(recharge, R.id.money, "");
		recharge.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入有效金额！", dialogMessage());
		// a decimal, or an amount whose thousandfold overflows an int, is refused too
		type(recharge, R.id.money, "1.5");
		recharge.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入有效金额！", dialogMessage());
		// 2147484 × 1000 = 2,147,484,000, just above Integer.MAX_VALUE (2,147,483,647), so this
		// amount is refused as well: nothing starts and the button stays enabled.
		type(recharge, R.id.money, "2147484");
		recharge.findViewById(R.id.btn_confirm).performClick();
		assertTrue(recharge.findViewById(R.id.btn_confirm).isEnabled());
		assertNull(nextStarted(recharge));
	}

	@Test
	public void payingAnswersUnpaid() {
		Intent order = new Intent().putExtra("money", "20").putExtra("orderid", "O1");
		PayDemoActivity pay = start(PayDemoActivity.class, order);
		assertEquals("20元", text(pay, R.id.product_price));
		pay.findViewById(R.id.pay).performClick();
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
		assertTrue(pay.isFinishing());
	}
}
