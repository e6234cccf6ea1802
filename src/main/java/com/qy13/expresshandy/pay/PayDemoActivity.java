/*
 * Shows the order id and amount taken from the intent extras orderid and money. The pay button
 * runs the payment call synchronously on the main thread and shows the outcome in a toast. It then
 * returns RESULT_OK or RESULT_CANCELED to the caller and finishes.
 */
package com.qy13.expresshandy.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.payprovider.PayProvider;
import com.qy13.expresshandy.R;

/**
 * 支付界面：显示订单和金额，由支付服务完成付款
 */
public class PayDemoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_external);
		final String orderid = getIntent().getStringExtra("orderid");
		final String money = getIntent().getStringExtra("money");
		((TextView) findViewById(R.id.product_subject)).setText("充值订单：" + orderid);
		((TextView) findViewById(R.id.product_price)).setText(money + "元");
		findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean paid = PayProvider.pay(orderid, money);
				Toast.makeText(PayDemoActivity.this, paid ? "支付成功" : "支付未完成", Toast.LENGTH_LONG).show();
				setResult(paid ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});
	}
}
