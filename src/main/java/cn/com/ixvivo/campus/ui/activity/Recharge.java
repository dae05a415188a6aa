/*
 * Offers two recharge paths: a card number, or an online order for one of two products. Each runs
 * as a RechargeTask on the thread pool. The task shows a non-cancelable progress dialog and calls
 * RechargeAPI in the background. Its listener turns the response into one message, which is shown
 * as a toast when the task is done.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.RechargeAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值：充值卡充值（recharge_btn）或在线支付（alipay_recharge_btn），显示服务器的答复
 */
public class Recharge extends BaseActivity {
	private EditText mCardEdt;
	private RadioGroup mProducts;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		mCardEdt = (EditText) findViewById(R.id.recharge_edt);
		mProducts = (RadioGroup) findViewById(R.id.rrt_products);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.rrt_recharging));
		progressDialog.setCancelable(false);

		findViewById(R.id.recharge_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String card = mCardEdt.getText().toString().trim();
				// An empty card is stopped here, so a RechargeTask with a null card always means
				// an online order.
				if (TextUtils.isEmpty(card)) {
					Toast.makeText(Recharge.this, "请输入充值卡号", Toast.LENGTH_LONG).show();
				} else {
					RunAsyTask.executeAsyncTask(new RechargeTask(card, 0));
				}
			}
		});
		findViewById(R.id.alipay_recharge_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any checked button other than the second product, including none, selects
				// product 1.
				int productId = mProducts.getCheckedRadioButtonId() == R.id.rrt_product_2 ? 2 : 1;
				RunAsyTask.executeAsyncTask(new RechargeTask(null, productId));
			}
		});
	}

	/**
	 * card 不为空时用充值卡充值，否则为 productId 生成在线支付订单
	 */
	class RechargeTask extends AsyncTask<Void, Void, String> {
		private String card;
		private int productId;
		/**
		 * Written by the listener callbacks and returned from doInBackground; it stays null if no
		 * callback has run by then.
		 */
		private String answer;

		RechargeTask(String card, int productId) {
			this.card = card;
			this.productId = productId;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			RequestListener listener = new RequestListener() {

				@Override
				public void onComplete(String response) {
					try {
						// Prefers the server's message; when there is none, the status flag
						// chooses the success or failure text, so {"status":true} gives the
						// success toast.
						JSONObject json = new JSONObject(response);
						answer = json.optString("message");
						if (TextUtils.isEmpty(answer)) {
							answer = json.optBoolean("status") ? "充值成功" : "充值失败";
						}
					} catch (JSONException e) {
						answer = "系统错误，请稍候重试";
					}
				}

				@Override
				public void onError(CampusException e) {
					answer = "系统错误，请稍候重试";
				}

				@Override
				public void onIOException(IOException e) {
					// Network failures get the no-network string, while server errors and
					// unparsable replies share the generic retry text.
					answer = getString(R.string.network_unavailable);
				}
			};
			// card decides which call runs; productId is ignored for a card recharge.
			if (card != null) {
				new RechargeAPI().recharge(card, listener);
			} else {
				new RechargeAPI().generateOrder(productId, listener);
			}
			return answer;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			Toast.makeText(Recharge.this, result, Toast.LENGTH_LONG).show();
		}
	}
}
