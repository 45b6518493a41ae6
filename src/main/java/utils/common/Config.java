/*
 * Holds app-wide constants: web page addresses opened elsewhere, integer message codes for
 * handlers that report device, account, avatar and audio downloads or uploads, and storage folders
 * under the app's folder on external storage. The message codes are not unique across the class
 * (2, 3, 4 and 6 each appear twice), so a receiver can tell them apart only within one family of
 * messages. The folder paths are computed with Environment.getExternalStorageDirectory() once,
 * when the class is first loaded, so they do not follow later storage changes; only the two word
 * paths are final.
 */
package utils.common;

import android.os.Environment;

/**全局常量配置类
 * @ClassName: Config 
 */
public class Config {

	/** 包package信息 */
	public static final String PACKAPGE_INFO = "com.example.kidproject";

	/** 帮助页面链接 */
	public static final String WEB_URL_HELP = "http://qzly.vendor.example/api/help/";
	
	/** 事后售后 */
	public static final String WEB_AFTER_SALE = "http://ass.vendor.example:7777/wechat";
		
	/** 获取商品购买连接 */
	public static final String WEB_URL_PAGE = "http://qzly.vendor.example/api/materialList";

	/** 快速购买链接 */
	public static final String WEB_URL_BUY_FAST = "http://wap.koudaitong.com/v2/home/1fu4hszcc?ps=320";

	/** 品牌官网链接 */
		public static final String WEB_URL_OFFICIAL = "http://vendor.example/";

	/** 广场 主页链接 */
	public static final String WEB_URL_SQUARE_HOME = "http://qzly.vendor.example";
	
	/** 广场 我的链接 */
	public static final String WEB_URL_SQUARE_MY = "http://qzly.vendor.example/api/my";
	
	/** 广场 消息链接 */
	public static final String WEB_URL_SQUARE_MESSAGE = "http://qzly.vendor.example/api/message";
	
	/** 微博链接 */
	public static final String WEB_URL_WEIBO = "http://weibo.com/VendorOfficial";

	/**官方AD链接*/
	public static final String WEB_URL_AD_01 = "https://detail.tmall.com/item.htm?spm=a220m.1000858.1000725.1.5t1Ffw&id=520111010141&skuId=3100513326301&areaId=350100&cat_id=2&rn=b3216632b1c74d97ae8fd4aa954e6c68&user_id=1721195903&is_b=1";

	/**淘宝AD链接*/
	public static final String WEB_URL_AD_02 = "https://detail.tmall.com/item.htm?spm=a1z10.5-b.w4011-9835498286.27.x7kLqY&id=521029747293&rn=19e1f0715e86bbe14445c276e1f6d950&abbucket=13";
	
	/**官方AD链接*/
	public static final String WEB_URL_AD_03 = "https://detail.tmall.com/item.htm?spm=a220o.1000855.w5002-9835498260.3.EJjCLe&id=43450568295&scene=taobao_shop&sku_properties=5919063:6536025";

	/** 下载设备 */
	public static final int DOWNLOAD_DEV_HANDLER = 5;

	/** 下载头像 */
	public static final int DOWNLOAD_IMG_HANDLER = 6;

	/** 更新设备信息成功 */
	public static final int UPLOAD_DEV_HANDLER_SUC = 1;

	/** 更新设备信息失败 */
	public static final int UPLOAD_DEV_HANDLER_FAIL = 2;

	/** 更新账户成功 */
	public static final int UPLOAD_ACC_HANDLER_SUCC = 3;

	/** 更新账户失败 */
	public static final int UPLOAD_ACC_HANDLER_FAIL = 4;

	/** 下载账户信息 */
	public static final int DOWNLOAD_ACCOUNT_HANDLER = 2;

	/** 更新头像成功 */
	public static final int UPLOAD_IMG_HANDLER_SUC = 3;

	/** 更新头像失败 */
	public static final int UPLOAD_IMG_HANDLER_FAIL = 4;

	/** 下载头像 */
	public static final int DownloadImageRunnable = 6;

	/** 下载录音(欢迎语) */
	public static final int DOWNLOAD_AUDIO_HANDLER = 8;

	/** 二维码图片路径 */
	public static String qrimgPath = Environment.getExternalStorageDirectory()
			+ "/bangbangbear/qr_img/";
	/** 图片路径 */
	public static String imagePath = Environment.getExternalStorageDirectory()
			+ "/bangbangbear/image/";

	/** 录音路径前 */
	public static String audioPath = Environment.getExternalStorageDirectory()
			+ "/bangbangbear/record/";

	/**
	 * Folder for temporary images; like the other paths it ends with a slash, so callers append a
	 * bare file name.
	 */
	public static String imageTempPath = Environment
			.getExternalStorageDirectory() + "/bangbangbear/tempimage/";

	/** 图片名称前缀 */
	public static final String imagePrefix = "img_";

	/**
	 * Built through toString() but resolves to the same record folder as audioPath, so files
	 * written through either field land in one directory.
	 */
	public static String recordPath = Environment.getExternalStorageDirectory()
			.toString() + "/bangbangbear/record/";

	/** 异常错误 */
	public static final int otherError = -12;
	
	/**app应用商店URI*/
	public static final String APP_MARKET_URI = "market://details?id=";
	
	/**单词图片存储路径*/
	public static final String WORDS_IMAGE_PATH = Environment.getExternalStorageDirectory()+"/bangbangbear/englishWords/image/";
	
	/**单词音频存储路径*/
	public static final String WORDS_SOUND_PATH = Environment.getExternalStorageDirectory()+"/bangbangbear/englishWords/sound/";


}
