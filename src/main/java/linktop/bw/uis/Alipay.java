/*
 * Drives an Alipay payment as a chain of asynchronous callbacks. pay() fetches merchant data, and
 * getGetMerchant(String,String,String) stores the notify URL and requests a trade number for a
 * one-item order. getCreateTradeno passes that number to PaySign, which builds the unsigned order
 * string and has it signed; getPaySign then hands the signature to AliPay. AliPay runs the SDK
 * PayTask on a new thread and posts the result string to the caller's Handler. TradeNo, report_url
 * and _sign are shared along the chain, and rePay enters it midway with a known trade number.
 */
package linktop.bw.uis;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import utils.common.OrderToJson;
import utils.common.SPUtils;
import utils.nets.CreateTradenoAsync;
import utils.nets.GetMerchantAsync;
import utils.nets.GetMerchantJustAsyncUrl;
import utils.nets.GetPaySignAsync;
import utils.objects.OrderGoodsBean;

public class Alipay implements CreateTradenoAsync.onCreateTradeno,GetPaySignAsync.onPaySign,GetMerchantAsync.onGetMerchant,GetMerchantJustAsyncUrl.onGetRePortUrl{
	
	//商户PID
	public static final String PARTNER = "YOUR_PARTNER_ID";
	//商户收款账号
	public static final String SELLER = "seller@shop.example";
	/**
	 * Receives the payment result from AliPay's worker thread; only the constructors taking a
	 * Handler set it, so AliPay needs one of those.
	 */
	private Handler mHandler;
	private Context context;
	/**
	 * TradeNo becomes out_trade_no and report_url becomes notify_url in getOrderInfo; a field
	 * still null there is concatenated as the text null.
	 */
	private String TradeNo=null;
	private String stay_sign=null;
	private String _sign=null;
	private String report_url=null;
	private String name,describe,price,pid,account;
	/**
	 * These fill the single OrderGoodsBean sent when creating a trade number; only the first
	 * constructor sets them.
	 */
	private String code,minute,rec_num,month_num;
	
	public Alipay(Context context, String pid, String account, String name, String describe, String code,String price,String minute,String rec_num, String month_num,final Handler mHandler) {
		this.context=context;
		this.pid=pid;
		this.account=account;
		this.name=name;
		this.describe=describe;
		this.code=code;
		this.price=price;
		this.minute=minute;
		this.rec_num=rec_num;
		this.month_num=month_num;
		this.mHandler=mHandler;
	}

	public Alipay(Context context, String name, String describe, String price) {
		this.context=context;
		this.name=name;
		this.describe=describe;
		this.price=price;
	}
	
	public Alipay(Context context, String name, String describe, String price, String _sign, final Handler mHandler) {
		this.context=context;
		this.name=name;
		this.describe=describe;
		this.price=price;
		this._sign=_sign;
		this.mHandler=mHandler;
	}
	
	public Alipay(Context context, String name, String describe, String price, final Handler mHandler) {
		this.context=context;
		this.name=name;
		this.describe=describe;
		this.price=price;
		this.mHandler=mHandler;
	}

	/**
	 * Reuses an existing trade number. The URL comes from the field, then SPUtils, then the
	 * network. If it is already known, this pays at once with the held _sign when has_Sign, and
	 * signs first otherwise. Else getGetMerchant(String) signs and then pays.
	 */
	public void rePay(String TradeNo,boolean has_Sign){
		this.TradeNo=TradeNo;
		// getOrderInfo embeds the notify URL, so it must be known before signing; when neither the
		// field nor SPUtils has it, the callback getGetMerchant(String) resumes by signing,
		// whatever has_Sign was.
		if(report_url==null){
			String notify_url=SPUtils.getPayReturnUrl(context);
			if(notify_url==null){
				GetMerchantJustAsyncUrl async=new GetMerchantJustAsyncUrl(context);
				async.setOnGetGoodsInfo(this);
				async.execute();
				return;
			}else{
				report_url=notify_url;
			}
		}
		if(has_Sign){
			AliPay();
		}else{
			PaySign(TradeNo);
		}
	}

	public void pay(){
		GetMerchantAsync async=new GetMerchantAsync(context);
		async.setOnGetGoodsInfo(this);
		async.execute();
	}
	
	@Override
	public void getGetMerchant(String id,String account,String url) {
		report_url=url;
		ArrayList<OrderGoodsBean>orderList=new ArrayList<OrderGoodsBean>();
		// One-item order with quantity "1". It is serialised to JSON and sent with pid and the
		// constructor's account, not the account passed to this callback.
		OrderGoodsBean bean=new OrderGoodsBean(code, price, minute, rec_num, month_num, "1");
		orderList.add(bean);
		String json=OrderToJson.change(orderList);
		CreateTradenoAsync cre=new CreateTradenoAsync(context, pid, this.account,json);
		cre.setCreateTradeno(this);
		cre.execute();
	}
	
	@Override
	public void getCreateTradeno(String str) {
		PaySign(str);
	}

	public String TeadeNo(){
		return TradeNo;
	}
	
	/**
	 * The string sent for signing is built here and rebuilt unchanged in AliPay, so name,
	 * describe, price, TradeNo and report_url must not change in between, or the signed and sent
	 * strings differ.
	 */
	public void PaySign(String str){
		this.TradeNo=str;
		stay_sign=getOrderInfo();
		GetPaySignAsync get=new GetPaySignAsync(context, stay_sign);
		get.setPaySign(this);
		get.execute();
	}
	
	@Override
	public void getPaySign(String sign) {
		_sign=sign;
		AliPay();
	}
	
	public void AliPay(){
		String orderInfo = getOrderInfo();
		

		String sign = null;
		try {
			// For example, a held _sign of ab+c/ is encoded as ab%2Bc%2F and then placed in quotes
			// after sign=.
			sign = URLEncoder.encode(_sign,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

		Runnable payRunnable = new Runnable() {

			// The cast requires the Context given to the constructor to be an Activity.
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask((Activity) context);
				// 调用支付接口
				String result = alipay.pay(payInfo);

				// what = 1 marks a payment result; obj holds the SDK's result string for the
				// Handler to interpret.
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
	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		PayTask payTask = new PayTask((Activity) context);
		String version = payTask.getVersion();
		Toast.makeText(context, version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public String getOrderInfo() {

		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + TradeNo + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + name + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + describe + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + report_url + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间：30分钟
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		return orderInfo;
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

	@Override
	public void getGetMerchant(String report_url) {
		// Callback for the GetMerchantJustAsyncUrl started in rePay; it signs the TradeNo stored
		// there, and getPaySign then pays.
		this.report_url=report_url;
		PaySign(TradeNo);//签名
	}


}
