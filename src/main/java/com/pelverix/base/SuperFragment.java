/*
 * Base fragment that applies a shared action-bar style when its view is created, tracks page views
 * with MobclickAgent between resume and pause, and offers helpers for inflating layouts,
 * dismissing a popup, checking for a stored account and notifying the book shelf. viewDestroyed
 * follows the view lifecycle so subclasses can tell whether their views still exist.
 */
package com.pelverix.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.BaseFragment;
import com.core.sdk.utils.ImageUtil;
import com.core.sdk.utils.ScreenUtil;
import com.pelverix.R;
import com.pelverix.account.AccountUtils;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.umeng.analytics.MobclickAgent;

public abstract class SuperFragment extends BaseFragment {
	/**
	 * True from onDestroyView until the next onViewCreated; code that runs after an async result
	 * can check it before touching views.
	 */
	protected boolean viewDestroyed=false;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewDestroyed=false;
		this.styleActionBar(this.getActionBarMenu());
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewDestroyed=true;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	/**
	 * Does nothing without an action bar. An icon id of 0 or less hides the icon but keeps its
	 * space (INVISIBLE); otherwise it is shown with 10dp left padding. Every ImageView child item
	 * is resized through ImageUtil.setLayoutParams(60, 30).
	 */
	private void styleActionBar(ActionBarMenu abm){
		if(abm!=null){
			if( abm.getIcon()<=0 ){
				abm.getIconView().setVisibility(View.INVISIBLE);
			}else{
				ImageView iconView=abm.getIconView();
				iconView.setVisibility(View.VISIBLE);
				int left=ScreenUtil.dip2px(getActivity(), 10);

				iconView.setPadding(left,0,0,0);
			}

			abm.getTitleView().setTextColor(getResources().getColor(R.color.col_565656));
			abm.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
			int left=ScreenUtil.dip2px(getActivity(), 10);

			abm.getTitleView().setPadding(left, 0, 0, 0);

			abm.getViewGroup().setBackgroundColor(getResources().getColor(R.color.col_EEEEEE));

			abm.getLeftLayout().setBackgroundResource(R.drawable.sl_back_bg);

            int count=abm.getChildItemCount();

            for(int i=0;i<count;i++){
                View v=abm.getChildItemView(i);
                if(v instanceof ImageView){
                    ImageView imageView=(ImageView)v;
                    ImageUtil.setLayoutParams(imageView,60,30);
                }
            }
		}
	}

	/**
	 * Widens both the left layout and the title to fill the parent and centers the text, so the
	 * title sits in the middle of the bar.
	 */
	protected void stretchActionBarTitle(){
		if(this.getActionBarMenu()!=null){
			LinearLayout leftLayout=this.getActionBarMenu().getLeftLayout();

			ViewGroup.LayoutParams lp=leftLayout.getLayoutParams();

			lp.width= ViewGroup.LayoutParams.FILL_PARENT;

			leftLayout.setLayoutParams(lp);

			TextView titleView=this.getActionBarMenu().getTitleView();

			titleView.setGravity(Gravity.CENTER);

			lp=titleView.getLayoutParams();

			lp.width= ViewGroup.LayoutParams.FILL_PARENT;

			titleView.setLayoutParams(lp);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start and end are paired on tag so the analytics page time covers the visible period.
		MobclickAgent.onPageStart(tag);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(tag);
	}

	protected LayoutInflater layoutInflater=null;
	protected void initLayoutInflater(){
		if(layoutInflater==null){
			layoutInflater=(LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	protected PopupWindow popupWindow=null;

	/**
	 * The reference is cleared even when the popup was not showing, so the next popup starts from
	 * null.
	 */
	protected void dismissPopupWindow(){
		if(popupWindow!=null&&popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		popupWindow=null;
	}

	/**
	 * True only if AccountUtils returns at least one account and the first is non-null; any
	 * exception gives false.
	 */
	protected boolean hasAccount()
	{
		boolean result=false;
		try{
			Account[] accounts= AccountUtils.getAccounts(AccountManager.get(this.getActivity()));
			Account account=null;
			if(accounts!=null&&accounts.length>0){
				account=accounts[0];
			}
			if(account!=null){
				result=true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Addresses the event to BookShelfFragment's location with SettingService.BOOK_SHELF_EVENT.
	 */
	protected final void sendBookShelfEvent(){
		this.sendEvent(new BaseEvent(this.findLocation(BookShelfFragment.class), SettingService.BOOK_SHELF_EVENT));
	}
}
