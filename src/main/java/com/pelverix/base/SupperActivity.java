/*
 * Base activity that registers itself with SupperApplication, styles the action bar, forces
 * portrait orientation and reports pages and sessions to MobclickAgent on resume and pause. Static
 * helpers pass serializable data through intents under one key, derive a device id from a fallback
 * chain, and build confirm and message dialogs whose clicks or dismissal go through the Proxy
 * listeners. destroyed is set after onDestroy so late callbacks can check whether the activity is
 * gone.
 */
package com.pelverix.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.dialog.ProxyOnClickListener;
import com.core.sdk.dialog.ProxyOnDismissListener;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.utils.NetworkUtil;
import com.core.sdk.utils.PhoneUtil;
import com.core.sdk.utils.ScreenUtil;
import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.old.Utilities;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.Serializable;

public abstract class SupperActivity extends BaseActivity {
    /**
     * volatile so a background thread sees the value written by onDestroy on the main thread.
     */
    protected volatile boolean destroyed=false;
    /**
     * Pairs with getSerialData through the shared "SER_DATA" key; a second call on the same intent
     * replaces the first value.
     */
    public static void putSerialData(Intent intent,Serializable serializable){
        intent.putExtra("SER_DATA",serializable);
    }

    /**
     * Unchecked cast: the result is null when the extra is absent, and a wrong target type fails
     * with ClassCastException where the caller assigns it.
     */
    protected <T> T getSerialData(){
        return (T)getIntent().getSerializableExtra("SER_DATA");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity with the application on every creation; onResume does it again
        // after an orientation change.
        SupperApplication.updateActivity(this);

        destroyed=false;
        styleActionBar(this.getActionBarMenu(), this);

        PushAgent.getInstance(this).onAppStart();//友盟推送统计

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed=true;

    }
    /**
     * 10dp in pixels, computed once from the first context passed in and then shared by all later
     * calls.
     */
    private static int iconPadding=0;

    /**
     * Unlike the fragment version, a missing icon (id 0 or less) gets the white back-arrow image
     * with 10dp vertical padding; an activity with its own icon keeps it as is. Title text is
     * 18dp.
     */
    public static void styleActionBar(ActionBarMenu abm, Context activity){
        if(abm!=null){
            if( abm.getIcon()<=0 ){

                ImageView iconView=abm.getIconView();
                if(iconView!=null){
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.back_arrow_ffffff);
                    if(iconPadding==0)
                        iconPadding=ScreenUtil.dip2px(activity, 10);

                    iconView.setPadding(0, iconPadding, 0, iconPadding);
                }


            }
            abm.getTitleView().setTextColor(activity.getResources().getColor(R.color.col_565656));
            abm.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);

            abm.getViewGroup().setBackgroundColor(activity.getResources().getColor(R.color.col_EEEEEE));
            abm.getLeftLayout().setBackgroundResource(R.drawable.sl_back_bg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a requested orientation other than portrait triggers setRequestedOrientation and a
        // fresh updateActivity call; an activity already in portrait skips both.
        int oldOrientation=this.getRequestedOrientation();
        if(oldOrientation!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            SupperApplication.updateActivity(this);
        }

        MobclickAgent.onPageStart(tag);
        MobclickAgent.onResume(this);

    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(tag);
        MobclickAgent.onPause(this);
    }

    protected LayoutInflater layoutInflater=null;
    protected void initLayoutInflater(){
        if(layoutInflater==null){
            layoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    protected PopupWindow popupWindow=null;
    protected void dismissPopupWindow(){
        if(popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        popupWindow=null;
    }

    protected void showKeyBoard(EditText editText){
        KeyBoardManager.getInstance(this).showSoftInput(editText);
    }

    protected void hideKeyBoard(IBinder windowToken){
        KeyBoardManager.getInstance(this).hideSoftInputFromWindow(windowToken);
    }

    protected final void sendBookShelfEvent(){
        this.sendEvent(new BaseEvent(this.findLocation(BookShelfFragment.class), SettingService.BOOK_SHELF_EVENT));
    }

    /**
     * Tries in order until a value is found: Wi-Fi MAC when a network is available, Bluetooth MAC,
     * then IMEI, model, SIM serial and release version concatenated. Concatenation turns null
     * parts into "null" rather than a null result, so the hashed fallback runs only when that step
     * throws.
     */
    public static final String getDeviceId(Context context){
        String result=null;
        if(NetworkUtil.isAvailable(context)){
            result=NetworkUtil.getLocalMacAddressFromWifi(context);
        }
        if(result==null){
            result=NetworkUtil.getLocalMacAddressFromBluetooth();
        }
        if(result==null){
            try {
                result= PhoneUtil.getIMEI(context)+PhoneUtil.getModel()+PhoneUtil.getSimSerialNumber( context )+ PhoneUtil.getReleaseVersion();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        if(result==null){
            result=Utilities.hashString(PhoneUtil.getModel()+PhoneUtil.getReleaseVersion());
        }
        return  result;
    }

    /**
     * One button text replaces only the left (negative) default, two replace both, and further
     * ones are ignored. The callback receives extras with each click.
     */
    public static void showConfirmDialog(Context context,String title,String msg,Bundle extras, ProxyOnClickListener.DialogCallBack dialogCallBack,String ...btnTexts){
        AlertDialog dialog= LightAlertDialog.create(context);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        String left="取消",right="确定";
        if(btnTexts!=null&&btnTexts.length>0){
            left=btnTexts[0];
            if(btnTexts.length>=2)
                right=btnTexts[1];
        }
        // 0 marks the negative button, 1 the positive one
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, left,
                new ProxyOnClickListener(dialogCallBack, 0, extras));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, right,
                new ProxyOnClickListener(dialogCallBack, 1, extras));

        dialog.show();
    }

    /**
     * A null or blank btnText falls back to the default text. The button only dismisses; the
     * dismiss listener then passes bundle to dialogCallBack, so closing by any means reaches the
     * callback.
     */
    public static void showMessageDialog(Context context, String title, String msg, String btnText, ProxyOnDismissListener.DialogCloseCallBack dialogCallBack, Bundle bundle){
        AlertDialog dialog= LightAlertDialog.create(context);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        if(btnText==null||btnText.trim().length()==0)
            btnText="确定";
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new ProxyOnDismissListener(context, dialogCallBack, bundle));
        dialog.show();
    }

    /**
     * Same as the fragment version: left layout and title fill the parent with centered text.
     */
    protected void stretchActionBarTitle(){
        if(this.getActionBarMenu()!=null){
            LinearLayout leftLayout=this.getActionBarMenu().getLeftLayout();

            ViewGroup.LayoutParams lp=leftLayout.getLayoutParams();

            lp.width=ViewGroup.LayoutParams.FILL_PARENT;

            leftLayout.setLayoutParams(lp);

            TextView titleView=this.getActionBarMenu().getTitleView();

            titleView.setGravity(Gravity.CENTER);

            lp=titleView.getLayoutParams();

            lp.width=ViewGroup.LayoutParams.FILL_PARENT;

            titleView.setLayoutParams(lp);
        }
    }

}
