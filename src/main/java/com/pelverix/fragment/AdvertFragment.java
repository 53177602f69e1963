/*
 * Shows one advert image and routes clicks on it to the matching screen. loadImage runs an
 * ImageLoadTask for the advert's cover URL and gives it a local file path from PathUtil.
 * handleAdvertClick splits the advert's click URL into a flag and a path and opens the screen that
 * the flag names. setAdvertItem must be called before the view is created, or no image loads. The
 * bitmap field holds the image on screen: it is recycled in onDestroyView and reloaded when the
 * fragment becomes visible again.
 */
package com.pelverix.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.uc.un.sdk.SDKMain;

import com.core.sdk.core.BaseFragment;
import com.core.sdk.extra.task.ImageLoadTask;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Special;
import com.pelverix.util.PathUtil;
import com.pelverix.util.StringUtil;

import roboguice.inject.InjectView;

/**
 * 广告位Fragment,用于显示广告位某个位置的广告
 */
public class AdvertFragment extends BaseFragment implements View.OnClickListener {
	
	@InjectView(R.id.fg_advert_iv)
	ImageView advertImageView;
	
	AdvertLocationItem advertItem;
	
	private Bitmap bitmap=null;
	
	
	/**
	 * Set in onPreExecute and cleared in onFinally; loadImage starts no new task while it is true.
	 */
	boolean loading=false;
	
	public void setAdvertItem(AdvertLocationItem advertItem) {
		this.advertItem = advertItem;
	}

	@Override
	protected int getContentView() {
		return R.layout.fg_advert;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		advertImageView.setOnClickListener(this);
		loadImage();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view is cleared before recycle so it never keeps drawing a recycled bitmap.
		if(bitmap!=null){
			advertImageView.setImageBitmap(null);
			bitmap.recycle();
			bitmap=null;
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			// Reloads only when no image was kept or onDestroyView recycled it, for example when
			// the user pages back to this fragment after its view was destroyed.
			if(bitmap==null || bitmap.isRecycled()){
				loadImage();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v==advertImageView)
			handleAdvertClick(advertItem, getActivity());
	}

	

	private void loadImage() {
		// With no advert item set, nothing loads and the image stays empty.
		if(advertItem==null || loading) return;
		String url= advertItem.getCoverUrl();
		String localFile= PathUtil.getAdvLocationPath(advertItem);
		new ImageLoadTask(getActivity(), url,
				localFile) {
			
			protected void onPreExecute() throws Exception {
				loading=true;
			};
			
			protected void onSuccess(Bitmap bitmap) throws Exception {
				super.onSuccess(bitmap);
				advertImageView.setImageBitmap(bitmap);
				// The old bitmap is recycled only after the new one is on the view, so the view
				// never shows a recycled image.
				if(AdvertFragment.this.bitmap!=null){
					AdvertFragment.this.bitmap.recycle();
					AdvertFragment.this.bitmap=null;
				}
				AdvertFragment.this.bitmap=bitmap;
			};
			
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				loading=false;
			};
		}.execute();
	}

	/***
	 * 广告点击事件
	 */
	public static void handleAdvertClick(AdvertLocationItem advertItem,Context context) {
		
		if(advertItem==null){
			return;
		}
		
		final String clickUrl=advertItem.getClickUrl();
		final String title=advertItem.getTitle();
		
		if(clickUrl==null || clickUrl.trim().length()==0){
			return;
		}
		
		try{

			String[] linkInfo=clickUrl.split(":", 2);
			String jumpFlag=linkInfo[0];
			String jumpPath=StringUtil.decode(linkInfo[1].trim());
			
			if (jumpFlag.startsWith("wall_")) {
				// A flag such as "wall_uc" is split on "_", and only a second part equal to "uc"
				// (any case) starts the SDK.
				String[] jumpFlags = jumpFlag.split("_");
				if(jumpFlags[1].equalsIgnoreCase("uc")){
					SDKMain.init(context);
					SDKMain.loadMainInfo();
				}
			}
			else if ("bookid".equalsIgnoreCase(jumpFlag)) { 				// 书籍id
				Intent bookDetailIntent =BookDetailsActivity.buildIntentById(context, jumpPath, "书名");
				context.startActivity(bookDetailIntent);
			} 
			else if ("series".equalsIgnoreCase(jumpFlag)) {  				// 专题
				
				Special spl=new Special();
				spl.setSeriesID(jumpPath);
				spl.setSeriesName(title);
				Intent intent = BookListActivity.createSpecialIntent(context, spl);
				context.startActivity(intent);
			} 
			else if ("http".equalsIgnoreCase(jumpFlag)||"https".equalsIgnoreCase(jumpFlag)) { // http*
				Intent intent = WebViewActivity.createIntentWithScheme(context, title, jumpPath, false,jumpFlag + "://");
				context.startActivity(intent);
			}
			else if ("huodong".equalsIgnoreCase(jumpFlag)) { // 活动
				Intent intent = WebViewActivity.createIntent(context, "赢取大礼包",jumpPath, true);
				context.startActivity(intent);
			} 
			else if("partnerid".equalsIgnoreCase(jumpFlag)){
				Intent intent=BookListActivity.createPartnerIntent(context, jumpPath,title);
				context.startActivity(intent);
			}
			else if ("itunesid".equalsIgnoreCase(jumpFlag)) { // app*
				// 不处理
			}
			else {
				// Any flag not matched above is shown to the user in a toast.
				ToastUtil.show(context, "未实现"+jumpFlag);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
