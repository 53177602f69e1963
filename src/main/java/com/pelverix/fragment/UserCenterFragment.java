/*
 * Builds the personal-center screen as one list: a header row with avatar, nickname or login
 * prompt and gold count, then fixed menu rows, then optional rows that remote config adds.
 * onViewCreated attaches the header and adapter, adds the fixed rows, starts the config load and
 * then loads the user. onResume, a login result and a user-changed event also reload the user.
 * Every user load result ends in updateUserView, which either resets the header and drops the
 * logout rows, or fills in the user and appends them. Row taps dispatch on item ids, and header
 * taps open login or a nickname dialog depending on whether a current user id exists.
 */
package com.pelverix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.un.sdk.SDKMain;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.LogUtil;
import com.core.sdk.extra.task.ImageLoadTask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.imageview.CircleImageView;
import com.core.sdk.utils.ScreenUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookSyncListActivity;
import com.pelverix.activity.BuyRecordListActivity;
import com.pelverix.activity.LoginActivity;
import com.pelverix.activity.RechargeGoldCoinActivity;
import com.pelverix.activity.RechargeRecordActivity;
import com.pelverix.activity.SettingActivity;
import com.pelverix.activity.TaskCenterActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.adapter.UserCenterItemAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.exception.UserNeverLoginedException;
import com.pelverix.http.HttpService;
import com.pelverix.model.UmengOnLineConfigItem;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.model.User;
import com.pelverix.model.UserCenterItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.TaskcenterUpdateUserNameTask;
import com.pelverix.task.UmengOnLineConfigLoadTask;
import com.pelverix.task.UpdateProgressTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.UserLogoutTask;
import com.pelverix.util.PathUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class UserCenterFragment extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    @InjectView(R.id.fg_user_center_list_view)
    ListView listView;

    CircleImageView headerImageView;
    TextView loginTextView;
    TextView goldNumView;

    /**
     * Used both by the header login launch and by the login launch after logout; onActivityResult
     * reloads the user only when this code and RESULT_OK both match.
     */
    private final int loginRequestCode=1;

    /**
     * Created in onViewCreated. Its indexes are shifted from list positions by the header count,
     * which onItemClick corrects for.
     */
    UserCenterItemAdapter adapter=null;

    @Override
    protected int getContentView() {
        return R.layout.fg_user_center;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        // A single clickable settings icon is added, so onActionBarClick can identify it as child
        // item 0.
        ActionBarMenu actionBarMenu= new ActionBarMenu("个人中心");
        List<ActionBarMenu.ItemView> itemViewList=new ArrayList<ActionBarMenu.ItemView>();
        ActionBarMenu.ItemView settingIcon=new ActionBarMenu.ItemView(createSettingIcon());
        settingIcon.setClickable(true);
        itemViewList.add(settingIcon);
        actionBarMenu.setItems(itemViewList);
        return actionBarMenu;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        if(v==getActionBarMenu().getChildItemView(0)){
            startActivity(SettingActivity.createIntent(getActivity()));
        }
    }

    private ImageView createSettingIcon() {
        ImageView imageView = new ImageView(getActivity());

        // The icon is 40dp wide, converted to pixels, and fills the action bar height.
        int widthIconView = ScreenUtil.dip2px(getActivity(), 40);

        imageView.setPadding(10, 10, -20, 10);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                widthIconView, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(layoutParams);

        imageView.setImageResource(R.drawable.ic_user_center_setting);
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is added before setAdapter, which older ListView versions require.
        listView.setOnItemClickListener(this);

        adapter=new UserCenterItemAdapter(getActivity());
        initHeaderView();
        listView.setAdapter(adapter);

        // addMenuItems also starts the online-config load, so optional rows arrive later and
        // append after the fixed ones.
        addMenuItems();

        stretchActionBarTitle();

        // Only the first load shows a progress dialog. onResume runs right after this and calls
        // loadUser(false), which the isLoadingUser guard drops if this load is still running.
        loadUser(true);
    }

    private void initHeaderView(){
        // Inflating with a null parent usually leaves the layout params null, so the fallback
        // below builds AbsListView params with a fixed 90dp height.
        View headerView= LayoutInflater.from(getActivity()).inflate(R.layout.layout_user_center_header,null);
        AbsListView.LayoutParams layoutParams= (AbsListView.LayoutParams) headerView.getLayoutParams();
        int heightHeader=ScreenUtil.dip2px(getActivity(),90);
        if(layoutParams==null){
            layoutParams=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,heightHeader);
        }else{
            layoutParams.height=heightHeader;
        }

        headerView.setLayoutParams(layoutParams);

        headerImageView= (CircleImageView) headerView.findViewById(R.id.fg_usre_center_head_view);
        loginTextView= (TextView) headerView.findViewById(R.id.fg_user_center_click_login);
        goldNumView=(TextView) headerView.findViewById(R.id.fg_user_center_gold_num);

        headerImageView.setOnClickListener(this);
        loginTextView.setOnClickListener(this);
        
        listView.addHeaderView(headerView);

    }

    private void addMenuItems(){
        // The ids set here (101–104, 201, 202) are what onItemClick dispatches on. The empty-line
        // item is a non-clickable spacer between groups.
        adapter.addItem(new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_chrage,R.drawable.arrow_right_black,"金币充值",101),null);
        adapter.addItem(new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_recharge,R.drawable.arrow_right_black,"充值记录",102),null);
        adapter.addItem(new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_buy_rechord,R.drawable.arrow_right_black,"消费记录",201),null);
        adapter.addItem(new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_taskcenter,R.drawable.arrow_right_black,"任务中心",202),null);
        adapter.addItem(UserCenterItem.getEmptyLineItem(),null);
        adapter.addItem(new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_upload,R.drawable.arrow_right_black,"我的上传",103),null);
        adapter.addItem(new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_collect,R.drawable.arrow_right_black,"我的收藏",104),null);
        adapter.addItem(new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_sync,R.drawable.arrow_right_black,"我的同步",105),null);
        loadOnlineConfig();
    }

    /**
     * Scans for an existing exit_login row so that repeated user loads append the spacer and
     * logout pair only once.
     */
    private void addExitLoginItems(){
        List<AdapterItem<UserCenterItem,Void>> itemList= adapter.getItems();
        boolean hasLogoutItem=false;
        for(AdapterItem<UserCenterItem,Void> t:itemList){
            if(t.getData().getItemType()==UserCenterItem.Item_Type.exit_login){
                hasLogoutItem=true;
                break;
            }
        }
        if(!hasLogoutItem){
            adapter.addItem(UserCenterItem.getEmptyLineItemForExitLogin(),null);
            adapter.addItem(UserCenterItem.getExitLoginItem(),null);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Removes the logout row, matched by item type, and its spacer, matched by an extra type equal
     * to the exit_login ordinal. The boolean result tells loadOnlineConfig whether the pair has to
     * be re-appended.
     */
    private boolean removeExitLoginItems() {
        boolean hasRemoveItem = false;
        List<AdapterItem<UserCenterItem, Void>> itemList = adapter.getItems();
        for (AdapterItem<UserCenterItem, Void> t : itemList) {
            if (t.getData().getItemType() == UserCenterItem.Item_Type.exit_login||t.getData().getExtraType()==UserCenterItem.Item_Type.exit_login.ordinal()) {
                adapter.delItem(t);
                hasRemoveItem = true;
            }
        }
        if (hasRemoveItem) {
            adapter.notifyDataSetChanged();
        }
        return hasRemoveItem;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads without a dialog so the header's gold count and nickname are refreshed whenever
        // the screen becomes visible again.
        loadUser(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== Activity.RESULT_OK){
            if(requestCode==loginRequestCode){
                loadUser(false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count the header. With one header, position 1 gives index 0, the
        // gold-recharge row (101). A tap on the header gives -1, which the bounds check rejects.
        int index=position-listView.getHeaderViewsCount();
        if(index>=0&&index<adapter.getCount()){
            UserCenterItem item=adapter.getItem(index).getData();
            // Spacer and none rows ignore taps.
            if(item.getItemType()== UserCenterItem.Item_Type.empty_line||item.getItemType()== UserCenterItem.Item_Type.none){
                return;
            }
            // The logout row is matched by type, not by item id.
            if(item.getItemType()== UserCenterItem.Item_Type.exit_login){
                logout();
            }else if(item.getItemId()==101){
                startActivity(new Intent(getActivity(), RechargeGoldCoinActivity.class));
            }else if(item.getItemId()==102){
                startActivity(RechargeRecordActivity.createIntent(getActivity()));
            }else if(item.getItemId()==105){
                startActivity(BookSyncListActivity.createIntent(getActivity()));
            }else if(item.getItemId()==104){
                startActivity(BookListActivity.createFavoritesIntent(getActivity()));
            }else if(item.getItemId()==103){
                startActivity(BookListActivity.createUploadsIntent(getActivity()));
            }else if(item.getItemId()==106){//每日一荐
                startActivity(WebViewActivity.createIntent(getActivity(),"每日一荐","http://activity.books.example/dayrecommend/today",false));
            }else if(item.getItemId()==108){//游戏中心
                SDKMain.init(getActivity());
                SDKMain.loadMainInfo();
            }else if(item.getItemId()==109){//赢取大礼包

                // The gift row opens only when its attached config object carries a non-blank URL;
                // otherwise the tap does nothing.
                String url=item.getAm()!=null?item.getAm().getUrl():null;
                if(url!=null&&url.trim().length()>0){
                    startActivity(WebViewActivity.createIntent(getActivity(),"赢取大礼包",url,true));
                }
            }else if(item.getItemId()==201){
                startActivity(BuyRecordListActivity.createIntent(getActivity()));
            }else if(item.getItemId()==202){
                startActivity(TaskCenterActivity.getStartIntent(getActivity()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v==headerImageView||v==loginTextView){
            // A null or empty current user id means nobody is logged in, so login is started for a
            // result. Otherwise the displayed nickname is passed to the dialog as a hint.
            if(TextUtils.isEmpty(SupperApplication.getCurrentUserId())){
                startActivityForResult(LoginActivity.newIntent(getActivity()), loginRequestCode );
            }else {
                showUpdateNickDialog(getActivity(), loginTextView.getText().toString());
            }
        }
    }

    /**
     * context is cast to Activity, so callers must pass an Activity. The content view is replaced
     * after show(), so the listeners below attach to the view that is actually displayed, not to
     * the copy given to setView.
     */
    private void showUpdateNickDialog(final Context context, final String nick) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_task_center_update_nick, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        final LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();

        dialog.setView(layoutInflater.inflate(R.layout.dialog_task_center_update_nick, null));
        dialog.show();
        dialog.getWindow().setContentView(view);
        final EditText nickEdi = (EditText) view.findViewById(R.id.dialog_task_center_update_nick_edi);
        nickEdi.setHint(nick);
        Button okBtn = (Button) view.findViewById(R.id.btn_dialog_bindcode_ok);
        Button escBtn = (Button) view.findViewById(R.id.btn_dialog_bindcode_esc);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newNick = nickEdi.getText().toString().trim();
                // The input is trimmed before comparing. With an old nick of "Tom", typing " Tom "
                // becomes "Tom" and is rejected with a toast, and the dialog stays open.
                if (!TextUtils.isEmpty(newNick) && !nick.equals(newNick)){
                    updateUserNick(context, SupperApplication.getCurrentUserId(), newNick);
                    dialog.dismiss();
                }else{
                    ToastUtil.show(context, "请输入新昵称");
                }
            }
        });
        escBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });



    }


    /**
     * The progress dialog opens in onPreExecute and closes in onFinally, so it closes on both
     * success and failure. On success the header text is taken from the task's new nickname, not
     * from the argument.
     */
    private void updateUserNick(final Context context,String userId,String nick) {
        new TaskcenterUpdateUserNameTask(context,userId, nick) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleUpdateSuccess((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                UserCenterFragment.this.showProgressDialog("正在修改...");
            }

            protected void handleUpdateSuccess(Boolean updated) throws Exception {
                super.onSuccess(updated);
                ToastUtil.show(getContext(), "修改成功");
                loginTextView.setText(getNewNickName());
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                UserCenterFragment.this.closeProgressDialog();
            }
        }.execute();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The image is cleared before recycling so the view never draws a recycled bitmap.
        headerImageView.setImageBitmap(null);
        recycleAvatarBitmap();
    }

    /**
     * Holds the downloaded avatar currently shown, so it can be recycled when it is replaced, when
     * the header is reset, or when the view is destroyed.
     */
    private Bitmap avatarBitmap = null;

    private void recycleAvatarBitmap() {
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
        }
        // Nulling the field makes later calls no-ops until a new avatar is stored.
        avatarBitmap = null;
    }

    /**
     * Set while a UserLoadTask runs and cleared in its onFinally. Calls made during a load are
     * dropped, not queued.
     */
    private boolean isLoadingUser = false;
    private void loadUser(final boolean showProgress) {
        if (isLoadingUser) {
            return;
        }
        isLoadingUser = true;
        new UserLoadTask(getActivity(), showProgress) {
            @Override
            protected void onSuccess(User user) throws Exception {
                handleUser(user);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Any failure resets the header to the logged-out state. UserNeverLoginedException
                // is the expected case when nobody is logged in, so only other exceptions are
                // logged.
                updateUserView(null);
                if (!(e instanceof UserNeverLoginedException)) {
                    LogUtil.e(tag, "LoadUserException:", e);
                }
            }

            @Override
            protected void handleUser(User user) throws Exception {
                if (user != null) {
                    // Progress sync runs only for a real user, without a dialog.
                    loadUpdateProgress(false);
                }
                updateUserView(user);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                isLoadingUser = false;
            }
        }.execute();
    }

    private void updateUserView(User user) {
        // Logged-out state: gold hidden, default icon shown, old avatar released and logout rows
        // removed.
        if(user==null){
            goldNumView.setVisibility(View.GONE);
            headerImageView.setImageBitmap(null);
            headerImageView.setImageResource(R.drawable.app_icon_shuxiang);
            recycleAvatarBitmap();
            loginTextView.setText("点击登录");
            removeExitLoginItems();
        }else{
            addExitLoginItems();
            goldNumView.setVisibility(View.VISIBLE);
            // The gold value is cast to int so the label shows a whole number.
            goldNumView.setText("金币:"+ (int)user.getAndroidGoldNum());

            // Concatenating with an empty string keeps trim from running on null; a null nickname
            // then displays as the text null.
            String nickName=(""+user.getNickName()).trim();
            loginTextView.setText(nickName);
            String coverURL=user.getUserIconURL();
            // Only a non-blank URL is resolved through HttpService. A null or blank one is passed
            // on unchanged, together with the local cover path from PathUtil.
            if(coverURL!=null&&coverURL.trim().length()>0){
                coverURL = HttpService.resolveUrl(coverURL);
            }
            String coverFilePath= PathUtil.getUserCoverPath(user);
            new ImageLoadTask(getActivity(),coverURL,coverFilePath){
                @Override
                protected void onSuccess(Bitmap bitmap) throws Exception {
                    // The new bitmap is shown before the old one is recycled and replaced, so the
                    // view never shows a recycled bitmap.
                    headerImageView.setImageBitmap(bitmap);
                    recycleAvatarBitmap();
                    avatarBitmap=bitmap;
                }

                @Override
                protected void onException(Exception e) throws RuntimeException{
                    // On failure the header falls back to the default icon and the previous avatar
                    // is released.
                    headerImageView.setImageBitmap(null);
                    headerImageView.setImageResource(R.drawable.app_icon_shuxiang);
                    recycleAvatarBitmap();
                }
            }.execute();
        }
    }

    private void loadOnlineConfig(){
        new UmengOnLineConfigLoadTask(getActivity()){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleOnlineConfig((UmengOnLineConfigItem)o);
            }

            protected void handleOnlineConfig(UmengOnLineConfigItem item) throws Exception {
                if(item!=null){
                    // One spacer is added only if at least one optional row follows it.
                    if(item.getRecommendStatus()==1||item.getAm()!=null||item.getGameStatus()!=0){
                        adapter.addItem(UserCenterItem.getEmptyLineItem(),null);
                    }
                    if(item.getRecommendStatus()==1){
                        UserCenterItem uci=new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_mi_ri_yi_jian,R.drawable.arrow_right_black,"每日一荐",106);
                        adapter.addItem(uci,null);
                    }
                    if(item.getAm()!=null){
                        UserCenterItem uci=new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_da_li_bao,R.drawable.arrow_right_black,"赢取大礼包",109);
                        uci.setAm(item.getAm());
                        adapter.addItem(uci,null);
                    }
                    if(item.getGameStatus()!=0){
                        UserCenterItem uci=new UserCenterItem(UserCenterItem.Item_Type.normal,R.drawable.ic_user_game,R.drawable.arrow_right_black,"游戏中心",108);
                        adapter.addItem(uci,null);
                        // The game status value is stored as the row's channel. This happens after
                        // addItem, but it is the same object, so the row still carries it.
                        uci.setGameChannel(item.getGameStatus());
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The logout rows must stay last. If a user load appended them before the config
                // arrived, they are removed and appended again below the new rows. This runs even
                // when the config load fails.
                if(removeExitLoginItems()){
                    addExitLoginItems();
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void logout() {
        new UserLogoutTask(getActivity()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleLogout((Boolean) o);
            }

            protected void handleLogout(Boolean loggedOut) throws Exception {
                // Only a confirmed logout records the login_out analytics event and resets the
                // header. Login is opened for a result in either case, so a successful login
                // reloads the user through onActivityResult.
                if (loggedOut) {
                    MobclickAgent.onEvent(getActivity(),"login_out");
                    updateUserView(null);

                }
                startActivityForResult(LoginActivity.newIntent(getActivity()), loginRequestCode);
            }
        }.execute();
    }

    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        // Another screen changing the user triggers a reload of the user from the server.
        if (event != null && event.getWhat() == SettingService.EVENT_USER_CHANGED) {
            loadUser(true);
        }
    }

    private void loadUpdateProgress(boolean showProgress) {
        if (showProgress) {
            // The only call here passes false, so no dialog is shown. closeProgressDialog in
            // onFinally still runs either way.
            showProgressDialog("同步中...");
        }
        new UpdateProgressTask(getActivity()) {
            @Override
            protected void onSuccess(List<UpdateProgressParam> list) throws Exception {
                handleProgress(list);
            }

            protected void handleProgress(List<UpdateProgressParam> list) throws Exception {
            }

            @Override
            protected boolean shouldShowError() {
                return false;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                UserCenterFragment.this.closeProgressDialog();
            }
        }.execute();
    }
}
