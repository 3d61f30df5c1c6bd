/*
 * Shows an unpaid order with its remaining payment window, works out the amount due after any
 * coupon, and pays it through the PayTask SDK. onCreate reads the order and basket from the Intent
 * and derives the minutes and seconds left from the order time. initView fills the labels and
 * starts a once-per-second runnable that counts down on the UI thread. The pay button builds and
 * signs a quoted key=value order string, runs PayTask on a background thread and posts the raw
 * result to mHandler, which reports the outcome or tells the server on success. The cancel button
 * starts a thread that replies through mHandler, whose 11111 branch opens the completion screen
 * when the reply is "ok".
 */
package com.bribero.android.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.alipay.AlipayConst;
import com.bribero.android.alipay.Result;
import com.bribero.android.alipay.SignUtils;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketOrderCompleteActivity;
import com.bribero.android.historyorder.HistoryOrderInfo;
import com.bribero.android.network.data.CouponInfo;
import com.bribero.android.network.thread.PayCompleteThread;
import com.bribero.android.network.thread.PaytypeSwitchThread;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class OnlinePayActivity extends DHCBaseActivity implements
		View.OnClickListener {

	private TextView orderPrice;// 订单原价
	private TextView orderCoupon;// 优惠券
	private TextView orderName;// 订单编号
	private TextView orderResName;// 商家名称
	private TextView minutes;// 剩余分钟数
	private TextView seconds;// 剩余秒数
	private TextView orderPayMoney;// 支付金额
	private RadioButton rbtn_home, rbtn_web;
	private RelativeLayout rl_alp_web, rl_alp_home;
	private BigDecimal total;
	private Basket basket;

	/**
	 * These starting values stay in use only if the order time fails to parse; otherwise onCreate
	 * overwrites both.
	 */
	private int Minute = 29;// 分钟数初始化为29 分钟
	private int Second = 60;// 秒数初始化为60秒
	private Button commitBtn, cancelBtn;

	private HistoryOrderInfo mOrder;
	private Basket mBasket;
	/**
	 * Seconds left of the 30-minute window, counted from the order's creation time.
	 */
	int timediff;// 倒计时时间

	// 用户开始操作，计时器启动
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_pay_commit);

		mBasket = (Basket) getIntent().getSerializableExtra("BASKET");
		mOrder = (HistoryOrderInfo) getIntent().getSerializableExtra(
				"order_info");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		// Formatting now and parsing it back cuts the current time to whole seconds, the same
		// precision as the order time.
		String nowtime = sdf.format(new Date());
		// 倒计时从生成订单地时间开始，即深订单里的创建时间到现在的时间
		try {
			// Example: an order placed 5 min 20 s ago gives 1800 - 320 = 1480 seconds, so Minute =
			// 24 and Second = 40; an order older than 30 minutes makes both fields negative.
			timediff = 30 * 60 - (int) (sdf.parse(nowtime).getTime() - sdf
					.parse(mOrder.getOrderTime()).getTime()) / 1000;
			Minute = timediff / 60;
			Second = timediff % 60;

		} catch (ParseException e) {
			e.printStackTrace();
		}

		initActionBar();
		initView();
	}

	private void initActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.icon_actionbar_home);

	}

	private void initView() {

		orderResName = (TextView) findViewById(R.id.order_res_name);
		orderName = (TextView) findViewById(R.id.order_name);
		orderPrice = (TextView) findViewById(R.id.order_pay_money);
		orderCoupon = (TextView) findViewById(R.id.order_coupon);
		orderPayMoney = (TextView) findViewById(R.id.order_commit_pay);
		minutes = (TextView) findViewById(R.id.minutes);
		seconds = (TextView) findViewById(R.id.seconds);

		commitBtn = (Button) findViewById(R.id.pay_commit_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_pay);
		rbtn_home = (RadioButton) findViewById(R.id.alp_home);
		
		rl_alp_home = (RelativeLayout) findViewById(R.id.rl_alp_home);
		
		commitBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		rbtn_home.setOnClickListener(this);
		rl_alp_home.setOnClickListener(this);
		

		// The countdown is posted only while time is left; an expired window shows 00:00 and never
		// starts the runnable.
		if (Minute >= 0 && Second >= 0 && Minute + Second > 0) {
			new Handler().postDelayed(runnable, 1000);
		} else {
			seconds.setText("00");
			minutes.setText("00");
		}

		// Prices and the restaurant name come from the basket stored in the order, not from the
		// BASKET extra, which is only passed on to the completion screen.
		basket = mOrder.getBasket();
		CouponInfo coupon = mOrder.getCoupon();
		total = basket.getTotalPrice();
		orderPrice.setText("" + total);

		if (coupon != null) {

			// A coupon larger than the basket would make the amount negative, so it is clamped at
			// zero: a 30 basket with a 50 coupon pays 0.
			total = total.subtract(coupon.getDiscount());
			total = total.signum() == -1 ? BigDecimal.ZERO : total;

			// The discount shown is minus the part actually used, so the same 30 basket with a 50
			// coupon reads -30, while a smaller coupon shows its full discount negated.
			BigDecimal decimal = basket.getTotalPrice()
					.subtract(coupon.getDiscount()).signum() == -1 ? basket
					.getTotalPrice().negate() : coupon.getDiscount().negate();
			orderCoupon.setText("" + decimal);
		} else {
			orderCoupon.setText("0");
		}

		orderResName.setText(basket.getRestaurantName());
		orderName.setText("-" + mOrder.getOrderId());
		orderPayMoney.setText("" + total);
	}

	/**
	 * Created on the main thread, so results posted from the pay thread and the switch thread can
	 * update views and start activities here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// msg.obj is the raw string returned by PayTask.pay; Result pulls out its status
				// code.
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					// Only status 9000 counts as paid: the server is notified and the order's
					// local pay status is set to "1".
					new PayCompleteThread(this,
							mOrder.getOrderId(), "2", "1", "0").start();// 通知后台用户已经支付订单
					mOrder.setPayStatus("1");
				} else {
					// 判断resultStatus 为非9000则代表可能支付失败
					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						showMsgDialog("正在处理中···");

					} else if (TextUtils.equals(resultStatus, "6002")) {
						showMsgDialog("网络连接出错啦~");
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						showMsgDialog("订单支付失败");
					}
				}
				break;
			}

			case 11111: {
				
				// Only an "ok" reply leaves this screen for the completion page, handing on both
				// the order and the original basket.
				if (msg.obj.toString().equals("ok")) {
					Intent intent = new Intent(OnlinePayActivity.this,
							BasketOrderCompleteActivity.class);
					intent.putExtra("order_info", mOrder);
					intent.putExtra("BASKET", mBasket);
					startActivity(intent);
					finish();
				} else {
					showMsgDialog("订单提交失败,请联系客服");
				}

			}

				break;
			default:
				// A failed request: the API error code as what and its message as obj.
				showMsgDialog((String) msg.obj);
				break;
			}
		};
	};

	/**
	 * Re-posts itself every second through a new Handler on the main looper until both fields
	 * reach zero or the activity finishes.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			// A screen that has finished (paid, switched to cash or left) counts down no further.
			if (isFinishing()) {
				return;
			}

			// 秒针计数器，每秒减一
			Second--;
			// Each field is zero-padded to two digits, so 7 is shown as "07".
			if (Second >= 0) {
				if (Second >= 10) {
					seconds.setText(new StringBuilder(String.valueOf(Second))
							.toString());
				} else {
					seconds.setText("0" + Second);
				}
				if (Minute >= 10) {
					minutes.setText(new StringBuilder(String.valueOf(Minute))
							.toString());
				} else {
					minutes.setText("0" + Minute);
				}

			} else {
				// Once Second drops below zero, one minute is taken (never below zero) and Second
				// restarts at 60 for the next decrement.
				if (Minute > 0) {
					Minute--;
				}
				Second = 60;
				if (Minute >= 10) {
					minutes.setText(new StringBuilder(String.valueOf(Minute))
							.toString());
				} else {
					minutes.setText("0" + Minute);
				}
				seconds.setText(new StringBuilder(String.valueOf(Second))
						.toString());
			}
			// At 00:00 the runnable is not posted again, so the countdown stops after the
			// cancellation notice.
			if (Second == 0 && Minute == 0) {

				showMsgDialog("交易已取消，请重新付款");

				return;

			}
			// 每一秒检测一次
			new Handler().postDelayed(this, 1000);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_commit_btn:

			// A zero or negative amount, as when a coupon covers the whole basket, cannot be paid
			// online.
			if (total.signum() == -1 || total.signum() == 0) {
				showMsgDialog("可支付金额为0,请选择餐到付款");
			} else {
				// The subject is the restaurant name, the body is the order id and the price is
				// the coupon-adjusted total.
				String orderInfo = getOrderInfo(basket
						.getRestaurantName(), mOrder.getOrderId(),
						total.toString());

				String sign = sign(orderInfo);
				try {
					// 仅需对sign 做URL编码
					sign = URLEncoder.encode(sign, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// The string sent to PayTask is the unsigned order info exactly as signed,
				// followed by the URL-encoded signature and the sign type, all in the same quoted
				// key=value form.
				final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
						+ getSignType();

				Runnable payRunnable = new Runnable() {

					public void run() {
						// 构造PayTask 对象
						PayTask alipay = new PayTask(OnlinePayActivity.this);
						// 调用支付接口
						String result = alipay.pay(payInfo);

						// The result goes to mHandler with what = 1, so all reaction to it runs on
						// the main thread.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				// 必须异步调用
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
			break;
		case R.id.cancel_pay:// 取消在线支付，切换支付方式
			// The switch thread gets mHandler and answers through it instead of this method
			// waiting for it.
			new PaytypeSwitchThread(mHandler, mOrder.getOrderId()).start();

			break;
		default:
			break;
		}
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public String getOrderInfo(String subject, String body, String price) {

		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + AlipayConst.getPARTNER() + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + AlipayConst.getSELLER() + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + mOrder.getOrderId() + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + "http://notify.msp.hk/notify.htm"
				+ "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		// Values are wrapped in double quotes and not URL-encoded, and sign() receives this exact
		// string.
		return orderInfo;
	}

	/**
	 * get the out_trade_no for an order. 生成商户订单号，该值在商户端应保持唯一（可自定义格式规范）
	 * 
	 */
	public String getOutTradeNo() {
		// The 10-character month-to-second timestamp, followed by the decimal form of a random
		// int, is cut to 15 characters.
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
				Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content) {
		// Signs with the RSA private key from AlipayConst; the caller URL-encodes the result
		// before appending it.
		return SignUtils.sign(content, AlipayConst.getRSA_PRIVATE());
	}

	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

	public void getSDKVersion() {
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The home arrow enabled in initActionBar closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showMsgDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				OnlinePayActivity.this);
		builder.setTitle(getString(R.string.yogiyo));
		builder.setMessage(message);
		// The positive button only dismisses the dialog; no message shown here changes any state.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}
}
