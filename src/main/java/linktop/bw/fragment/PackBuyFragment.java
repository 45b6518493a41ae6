/*
 * Lists the service packages for the current device, lets the user pick one, and pays for it
 * through the Alipay helper. When the view is created, the goods list is fetched in the
 * background. The result fills the list and adapter, and an image task starts for each package
 * whose image file is missing. Tapping a row builds an Alipay object from that package and shows
 * its price. The pay button needs a price on screen and asks for confirmation before paying. The
 * outcome comes back as a message to mHandler, which clears the selection and, on success, splits
 * the result string and starts a server check with CheckPayInfoAsync.
 */
package linktop.bw.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.kidproject.R;

import java.io.File;
import java.util.ArrayList;

import linktop.bw.activity.BearApplication;
import linktop.bw.adapters.GoodsAdapter;
import linktop.bw.uis.Alipay;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.ToastUtil;

import utils.common.Config;
import utils.common.SPUtils;
import utils.nets.CheckPayInfoAsync;
import utils.nets.GetGoodsImageAsync;
import utils.nets.GetGoodsInfoAsync;
import utils.objects.GoodsBean;
import utils.objects.PayResult;

public class PackBuyFragment extends Fragment implements GetGoodsInfoAsync.onGetGoodsInfo, GetGoodsImageAsync.onGetGoodsImage,
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * pid and account are filled in by initData; nameOfKid appears in the confirmation dialog.
     */
    private String nameOfKid, pid;

    private String account;
    /**
     * Price of the last selected package, later sent to the payment check.
     */
    private String price;
    private ListView pack_buy_listview;
    private GoodsAdapter adapter;
    private TextView tv_describe;
    /**
     * Backs the adapter. Each goods callback with data replaces its contents in place.
     */
    private ArrayList<GoodsBean> list = new ArrayList<GoodsBean>();
    private TextView tv_money;
    private View layout_money;
    /**
     * Values of Message.what read by mHandler. The handler is passed to Alipay in setPayInfo, so
     * payment results arrive here as messages.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Rebuilt on every row tap; null until a row is chosen.
     */
    private Alipay alipay;

    // 处理支付结果
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is expected to be the raw result string returned by the payment.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String temString = payResult.getResult();
                    String resultInfo = payResult.getResultStatus();
                    // The selection and shown price are cleared whatever the outcome, so the pay
                    // button asks for a new choice before it will pay again.
                    if (adapter != null) {
                        adapter.setSeltorPos(-1);
                        adapter.notifyDataSetChanged();
                        tv_money.setText("");
                    }
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        // Example: "a=1&b=2&sign_type=\"RSA\"&sign=\"xyz\"" splits into "a=1&b=2"
                        // and "\"RSA\"&sign=\"xyz\"". The second split on "&sign=" yields
                        // "\"xyz\"", and removing quotes leaves "xyz".
                        String[] str_array = temString.split("&sign_type=");
                        // A result without "&sign_type=" starts no check and shows no toast.
                        if (str_array.length >= 2) {
                            String Staysign = str_array[0];
                            String str1 = str_array[1];
                            String[] str_array2 = str1.split("&sign=");
                            String Sign = str_array2[1];
                            Sign = Sign.replace("\"", "");
                            // 专门检测是否支付
                            CheckPayInfoAsync alipayAsync = new CheckPayInfoAsync(
                                    PackBuyFragment.this.getActivity(), pid, account, Staysign, Sign, price,
                                    alipay.TeadeNo());
                            // The check task gets the stripped content, the sign, price and
                            // alipay.TeadeNo(). price and alipay must therefore still describe the
                            // paid package when this message arrives.
                            alipayAsync.execute();
                        }
                    } else if (TextUtils.equals(resultInfo, "8000")) {
                        // 判断resultStatus 为“8000”则代表支付结果确认中
                        Toast.makeText(PackBuyFragment.this.getActivity(), "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值就可以判断为支付失败，
                        Toast.makeText(PackBuyFragment.this.getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case SDK_CHECK_FLAG: {
                    // Shows whatever msg.obj holds, converted through string concatenation.
                    Toast.makeText(PackBuyFragment.this.getActivity(), "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_pack_buy, container, false);
        initUI(layout);
        // initData must come after initUI, because it sets the adapter on the list view found
        // there.
        initData();
        return layout;
    }

    private void initUI(View layout) {
        pack_buy_listview = (ListView) layout.findViewById(R.id.pack_buy_listview);
        pack_buy_listview.setOnItemClickListener(this);

        tv_describe = (TextView) layout.findViewById(R.id.tv_describe);

        tv_money = (TextView) layout.findViewById(R.id.tv_money);
        layout_money = layout.findViewById(R.id.layout_money);

        layout.findViewById(R.id.btn_pay).setOnClickListener(this);
        final CheckBox cb_alipay = (CheckBox) layout.findViewById(R.id.cb_alipay);
        // Unchecking the box shows a toast and checks it again, so it always stays checked.
        cb_alipay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    ToastUtil.show(getActivity(), "目前只支持支付宝付款，其它支付方式敬请期待^_^");
                    cb_alipay.setChecked(true);
                }
            }
        });
    }

    private void initData() {
        // The device id is read once from the application's static field, when the view is
        // created.
        pid = BearApplication.deviceId;
        account = SPUtils.getAccountString(getActivity(), "_userI");

        BearApplication application = BearApplication.getInstance();
        nameOfKid = application.getNameOfkid(getActivity(), pid);
        // A null or empty name falls back to a default label for the confirmation dialog.
        if (nameOfKid == null || "".equals(nameOfKid)) {
            nameOfKid = "宝贝";
        }

        adapter = new GoodsAdapter(getActivity());
        pack_buy_listview.setAdapter(adapter);

        // Results come back through getGoodsInfo(ArrayList) on this fragment.
        GetGoodsInfoAsync infoAsync = new GetGoodsInfoAsync(getActivity(), pid, "goods");
        infoAsync.setOnGetGoodsInfo(this);
        infoAsync.execute();
    }

    // 充值参数
    public void setPayInfo(int i) {

        // With an empty list nothing changes, so alipay and price keep their earlier values. i
        // must be a valid index into list.
        if (list.size() > 0) {
            GoodsBean bean = list.get(i);
            String goods_name = bean.getName();
            price = bean.getPrice();
            String valid_month = bean.getMonth_num();
            String charge_type = bean.getCode();
            String describe = bean.getDescribe();

            String minute_num = bean.getMinute();
            String recording_num = bean.getRec_num();

            // mHandler goes to Alipay, and its pay result is posted back to this fragment.
            alipay = new Alipay(getActivity(), pid, account, goods_name, describe, charge_type, price,
                    minute_num, recording_num, valid_month, mHandler);
        }
    }

    @Override
    public void getGoodsInfo(ArrayList<GoodsBean> goodsList) {

        // A null or empty response keeps the earlier list and description on screen.
        if (goodsList != null && goodsList.size() > 0) {
            list.clear();
            list.addAll(goodsList);
            // The description shown comes only from the first package.
            String describe = goodsList.get(0).getDescribe();
            tv_describe.setText(describe);
            adapter.setList(list);
            adapter.notifyDataSetChanged();
            // 下载本地没有的商品图片
            for (GoodsBean goods : goodsList) {
                // Images are looked up at Config.imagePath plus the file name. One task starts per
                // missing file, and files already on disk are skipped.
                if (!new File(Config.imagePath + goods.getImg_fn()).isFile()) {
                    GetGoodsImageAsync imageAsync = new GetGoodsImageAsync(getActivity(), goods.getImg_fn(), goods.getImg_ref());
                    imageAsync.setOnGetGoodsInfo(this);
                    imageAsync.execute();
                }
            }
        }

    }

    @Override
    public void getGoodsInfo(boolean isSucc) {
        // The list redraws whatever isSucc is, so rows pick up any image now on disk.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (list != null || list.size() >= 1) {
            // setPayInfo runs before the price is shown, so the Alipay object matches the
            // highlighted row.
            setPayInfo(position);
            String price = list.get(position).getPrice();
            layout_money.setVisibility(View.VISIBLE);
            // This text also marks that a row is selected, and onClick checks it before paying.
            tv_money.setText(price);
            adapter.setSeltorPos(position);
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onClick(View v) {

        // 充值
        if (v.getId() == R.id.btn_pay) {
            String money = tv_money.getText().toString();
            // Empty text means no row was chosen, or the selection was cleared after a payment
            // result.
            if ("".equals(money)) {
                ToastUtil.show(getActivity(), "请选择充值金额");
            } else {

                ShowDialog();
            }

        }

    }

    private void ShowDialog() {
        final BaseDialog baseDialog = new BaseDialog(getActivity());
        baseDialog.setTitle(R.string.comment);
        // The user confirms the target by the kid's name and the device id.
        baseDialog.setMessage("是否确认为 [" + nameOfKid + "](" + pid + ")充值?");
        baseDialog.setPositiveButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 支付
                if (alipay != null) {
                    alipay.pay();
                }
                baseDialog.dismiss();
            }
        });

    }

}
