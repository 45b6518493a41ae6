/*
 * Shows and hides the soft keyboard for the focused view, and watches a root view's layout to tell
 * when the keyboard opens or closes. Detection compares the root view's height with the visible
 * window frame. The obscured height seen while the keyboard is hidden is kept as a baseline and
 * subtracted, so status and navigation bars don't count as keyboard. Both listener variants write
 * the shared static isKeyBoardShow, and on each change they hide or show a tab view and close the
 * fragment's emotion view. Nothing in this class removes a listener, so each
 * changeInputViewPosition call adds one more.
 */
package utils.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;

import linktop.bw.fragment.InteractiveFragment;

public class KeyBoardUtils {
    /**
     * Shared by every listener registered through either changeInputViewPosition overload, so it
     * holds whatever the latest listener to see a height change decided.
     */
    public static boolean isKeyBoardShow = false;
    public static void showKeybord(Activity activity) {
    	InputMethodManager imm = (InputMethodManager) activity
    			.getSystemService(Context.INPUT_METHOD_SERVICE);
    	View currView = activity.getCurrentFocus();
    	// Acts only when no view is currently active in the input method and there is a focused
    	// view, so a keyboard that is already up is left alone.
    	if (!imm.isActive() && currView != null) {
    		IBinder binder = currView.getWindowToken();
    		if (binder != null) {
    			imm.showSoftInputFromInputMethod(binder,
    					InputMethodManager.SHOW_FORCED);
    			// toggleSoftInput flips the keyboard's state rather than setting it, which is why
    			// the isActive check above matters.
    			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
    					InputMethodManager.HIDE_IMPLICIT_ONLY);
    		}
    	}
    }

    /**
     * 隐藏输入法
     * 
     * @param activity
     */
    public static void hideKeybord(Activity activity) {
    	InputMethodManager imm = (InputMethodManager) activity
    			.getSystemService(Context.INPUT_METHOD_SERVICE);
    	View currView = activity.getCurrentFocus();
    	// The mirror of showKeybord's check: it hides only while a view is active in the input
    	// method and one has focus, and HIDE_NOT_ALWAYS keeps a keyboard the user opened
    	// explicitly.
    	if (imm.isActive() && currView != null) {
    		IBinder binder = currView.getWindowToken();
    		if (binder != null) {
    			imm.hideSoftInputFromWindow(binder,
    					InputMethodManager.HIDE_NOT_ALWAYS);
    		}
    	}
    }

    /**
     * 隐藏输入法
     * 
     * @param mContext
     * @param view
     */
   public static void hideKeybord(Context mContext, View view) {
    	// Unlike the Activity overload, this hides unconditionally with no flags; a null view
    	// throws NullPointerException at getWindowToken.
    	InputMethodManager imm = (InputMethodManager) mContext
    			.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 动态调整聊天列表高度
     * 
     * @param viewMain
     *            layout
     * @param viewBgKeyboard
     *            可见控件
     */
    public static void changeInputViewPosition(final View viewMain,
                                               final View viewBgKeyboard, final View tabs,final InteractiveFragment fragment, final int tabBarHeight) {
        // 声明一个ViewTreeObserver对象
        ViewTreeObserver viewTreeObserver = viewMain.getViewTreeObserver();
        viewTreeObserver
                .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    // Starts at 0, so the first layout pass with any obscured height counts as a
                    // change and sets the initial state.
                    int heightDifference = 0;
                    // Obscured height last seen with the keyboard hidden (status and navigation
                    // bars), which the keyboard is measured from.
                    int hiddenDifference = 0;

                    @Override
                    public void onGlobalLayout() {
                        // 获取当前根视图在屏幕上显示的大小
                        Rect r = new Rect();
                        // r receives the part of the window not covered by system bars or the
                        // keyboard.
                        viewMain.getWindowVisibleDisplayFrame(r);
                        // 计算根视图的可见高度
                        int viewHeight = viewMain.getRootView().getHeight();
                        int visibleHeight = r.bottom - r.top;
                        // Obscured height: e.g. a root height of 1920 and a visible frame of 925
                        // give 995.
                        int heightDiff = viewHeight - visibleHeight;
                        // 如果两次高度不一致
                        if (heightDifference != heightDiff) {
                            ViewGroup.LayoutParams vl = viewBgKeyboard
                                    .getLayoutParams();
                            // Change since the keyboard was last hidden minus the tab bar, e.g. 75
                            // then, 995 now and 120 tab bar give 800; closing gives a negative value.
                            int height = heightDiff - hiddenDifference-tabBarHeight;
                            LogUtils.wtf("height:"+height, "heightDifference:"+heightDiff+" this.heightDifference:"+heightDifference+" tabBarHeight:"+tabBarHeight);
                            // Anything under 200 px is taken as closed. The placeholder is
                            // collapsed to 0, and the baseline is re-recorded so later openings
                            // are measured from the current bars. On the first pass with a 75
                            // baseline still at 0 and a tab bar of 120, height is -45, so this
                            // branch sets hiddenDifference to 75.
                            if (height < 200) {
                                height = 0;
                                isKeyBoardShow = false;
                                hiddenDifference = heightDiff;
                            } else {
                                isKeyBoardShow = true;
                            }
                            // The tab bar is hidden while the keyboard is up, and the emotion view
                            // is closed so it doesn't sit on the keyboard.
                            if(tabs!=null){
                                if(isKeyBoardShow){
                                    tabs.setVisibility(View.GONE);
                                    if(fragment!=null){
                                        fragment.hideEmotionView();
                                    }
                                }else{
                                    tabs.setVisibility(View.VISIBLE);
                                }
                            }
                            // 在这里调整高度
                            if (viewBgKeyboard.getVisibility() == View.VISIBLE) {
                                vl.height = height;
                                vl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                viewBgKeyboard.setLayoutParams(vl);
                            }
                            // setLayoutParams triggers another layout pass, but heightDiff is then
                            // unchanged, so that pass does nothing and no loop forms.
                            heightDifference = heightDiff;
                        }
                    }
                });
    }

    /**
     * 动态调整聊天列表高度
     *
     * @param context
     * @param viewMain
     *            layout
     * @param tabs
     * @param fragment
     */
    public static void changeInputViewPosition(final Context context,final View viewMain,
                                                 final View tabs, final InteractiveFragment fragment) {

        // density is used only to log the height in dp.
        float density=new DeviceSize(context).getDensity();
        // 声明一个ViewTreeObserver对象
        ViewTreeObserver viewTreeObserver = viewMain.getViewTreeObserver();
        viewTreeObserver
                .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    private int heightDifference;
                    // Obscured height last seen with the keyboard hidden, which the keyboard is
                    // measured from.
                    private int hiddenDifference;

                    @Override
                    public void onGlobalLayout() {
                        // 获取当前根视图在屏幕上显示的大小
                        Rect r = new Rect();
                        viewMain.getWindowVisibleDisplayFrame(r);
                        // 计算根视图的可见高度
                        int viewHeight = viewMain.getRootView().getHeight();
                        int visibleHeight = r.bottom-r.top;
                        int heightDiff = viewHeight - visibleHeight;
                        // 如果两次高度不一致
                        if (heightDifference != heightDiff) {
                            // Unlike the other overload, there is no tab bar height to subtract
                            // and no placeholder to resize; only the visibility state and the tabs
                            // change.
                            int height = heightDiff
                                     - hiddenDifference;
                            LogUtils.wtf("height", height+" // "+height/density);
                            // The threshold here is 280 px. E.g. with a 75 baseline and 900
                            // obscured, height is 825, so the keyboard counts as shown.
                            if (height < 280) {
                                isKeyBoardShow = false;
                                hiddenDifference = heightDiff;
                            } else {
                                isKeyBoardShow = true;
                            }
                            if(tabs!=null){
                                if(isKeyBoardShow){
                                    tabs.setVisibility(View.GONE);
                                    if(fragment!=null){
                                        fragment.hideEmotionView();
                                    }
                                }else{
                                    tabs.setVisibility(View.VISIBLE);
                                }
                            }

                            heightDifference = heightDiff;
                        }
                    }
                });
    }
}
