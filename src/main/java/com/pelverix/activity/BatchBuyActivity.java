/*
 * Chapter bulk-purchase screen. On creation it loads the book's batch options from the server and
 * keys them by ID in configMap; IDs "0", "10", "40" and "100" map onto four radio buttons, and the
 * chosen button sets a price rate. refreshPrices shows the available options, picks the selected
 * config and shows the original and rated prices, and the buy button sends the chosen ID and price
 * to BuyChapterTask. On success the screen returns RESULT_OK with a start index, saves the
 * auto-buy flag and finishes; going back returns RESULT_CANCELED. The gold balance is reloaded on
 * create, on resume and on user-change events.
 */
package com.pelverix.activity;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.OnLineBatchChapterConfig;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.online.BuyChapterTask;
import com.pelverix.task.online.GetBatchChapterConfigTask;
import com.pelverix.util.PathUtil;

import java.util.LinkedHashMap;
import java.util.List;

import roboguice.inject.InjectView;

public class BatchBuyActivity extends RechargeGoldCoinActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    @InjectView(R.id.act_book_buy_chapter_start)
    TextView chapterStartView;
    @InjectView(R.id.act_book_buy_chapter_end)
    TextView chapterEndView;
    @InjectView(R.id.act_book_buy_use_price_tv)
    TextView priceView;
    @InjectView(R.id.act_book_buy_use_price_tv_discount)
    TextView discountPriceView;
    @InjectView(R.id.act_buy_book_gold_num_tv)
    TextView goldNumView;
    @InjectView(R.id.act_buy_book_radio_group_layout)
    RadioGroup radioGroup;
    @InjectView(R.id.act_buy_book_buy_btn)
    Button buyButton;

    Book book = null;
    /**
     * Start chapter sent with the purchase. It is "-1" when the launching intent carries none, and
     * a discounted purchase may rewrite it to "-3".
     */
    private String startChapterId = "-1";

    @InjectView(R.id.act_book_buy_auto_buy_check_box)
    CheckBox autoBuyCheckBox;

    @InjectView(R.id.act_buy_book_radio_button_0)
    RadioButton radioButton0;
    @InjectView(R.id.act_buy_book_radio_button_10)
    RadioButton radioButton10;
    @InjectView(R.id.act_buy_book_radio_button_40)
    RadioButton radioButton40;
    @InjectView(R.id.act_buy_book_radio_button_100)
    RadioButton radioButton100;

    @InjectView(R.id.act_buy_book_tag_layout_all)
    LinearLayout tagLayout;

    @Override
    protected int getContentView() {
        return R.layout.act_buy_book;
    }

    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, BatchBuyActivity.class);
        putSerialData(intent, book);
        return intent;
    }

    public static Intent createIntentWithChapter(Context context, Book book, String chapterId) {
        Intent intent = new Intent(context, BatchBuyActivity.class);
        putSerialData(intent, book);
        intent.putExtra("startChapterId", chapterId);
        return intent;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("书籍订单");
    }

    @Override
    protected void onGoBack() {
        setResult(Activity.RESULT_CANCELED);
        super.onGoBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = this.getSerialData();
        Intent intent = this.getIntent();
        this.startChapterId = intent.getStringExtra("startChapterId");
        if (this.startChapterId == null) {
            this.startChapterId = "-1";
        }
        loadChapterConfigs(book, startChapterId);
        radioGroup.setOnCheckedChangeListener(this);
        buyButton.setOnClickListener(this);
        this.refreshGoldNum();
        // The box is checked before its listener is attached, so this default does not save the
        // auto-buy flag; only a user toggle or a successful purchase saves it.
        autoBuyCheckBox.setChecked(true);

        autoBuyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PathUtil.saveAutoBuyFlag(book.getBookID(), isChecked);

            }
        });
    }

    private void refreshGoldNum() {
        // The loaded user goes to handleUser, which shows the balance cut to an int and adds a
        // top-up hint when it is zero or less; a null user leaves the text unchanged.
        new UserLoadTask(this, false) {
            @Override
            protected void onSuccess(User o) throws Exception {
                handleUser(o);
            }

            @Override
            protected void handleUser(User user) throws Exception {
                if (user != null) {
                    String goldNumText = "可用金币数：" + (int)user.getAndroidGoldNum();
                    if (user.getAndroidGoldNum() <= 0) {
                        goldNumText += "(金币不足,请先充值)";
                    }
                    goldNumView.setText(goldNumText);
                }

            }


        }.execute();

    }

    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        if (event.getWhat() == SettingService.EVENT_USER_CHANGED) {
            this.refreshGoldNum();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.refreshGoldNum();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stored so that refreshPrices, which runs on every change, can map the button back to its
        // rate and config.
        this.checkedId = checkedId;
        refreshPrices();
    }

    /**
     * Starts at 0, which matches no button, so the first refreshPrices falls through to the
     * default choice.
     */
    private int checkedId = 0;

    @Override
    public void onClick(View view) {
        if (view == buyButton) {
            this.buySelectedChapter();
        } else {
            super.onClick(view);
        }
    }

    /**
     * Options keyed by their ID as text, in the order of the server list; each reload clears and
     * refills the whole map.
     */
    LinkedHashMap<String, OnLineBatchChapterConfig> configMap = new LinkedHashMap<String, OnLineBatchChapterConfig>();

    private void loadChapterConfigs(Book book, String chapterId) {
        new GetBatchChapterConfigTask(this, book, chapterId) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleOnLineConfigList((List<OnLineBatchChapterConfig>) o);
            }

            protected void handleOnLineConfigList(List<OnLineBatchChapterConfig> onLineConfigList) throws Exception {
                configMap.clear();
                for (OnLineBatchChapterConfig item : onLineConfigList) {
                    configMap.put(String.valueOf(item.getID()), item);
                }
                refreshPrices();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }
        }.execute();
    }

    /**
     * Both are set by refreshPrices. freeConfig is the "0" option, whose name fills the start
     * label; selectedConfig is the chosen option, whose name fills the end label and whose ID and
     * coins are sent on purchase.
     */
    OnLineBatchChapterConfig freeConfig = null;
    OnLineBatchChapterConfig selectedConfig = null;
    /** The rate of the selected option, so the price paid is the (rated) price shown. */
    private float buyRate = 1.0f;

    private void buySelectedChapter() {
        String userId = SupperApplication.getCurrentUserId();
        // When no one is logged in, a hint is shown and the method stops before any progress
        // dialog or task.
        if (TextUtils.isEmpty(userId)) {
            ToastUtil.show(this, "请先登录");
            return;
        }
        // Until the options have loaded, selectedConfig is null and a click does nothing.
        if (this.selectedConfig != null) {
            int id = this.selectedConfig.getID();
            // A non-positive option ID is sent as 1.
            if (id <= 0) {
                id = 1;
            }
            // Uses the same rated price as the display: 500 coins at rate 0.9 gives 450. Fractions
            // are cut, so 333 × 0.9 gives 299.
            int money = (int) (this.selectedConfig.getCoin() * buyRate);
            this.showProgressDialog("处理中...");
            // A discounted book overrides the option: the price becomes the book's discount gold
            // and the ID becomes 1. A start of "-1" is rewritten to "-3" in the field itself, so
            // later purchases from this screen also send "-3".
            if (this.book.hasDiscount()) {
                if (this.startChapterId != null && this.startChapterId.equals("-1")) {
                    this.startChapterId = "-3";
                }
                money = this.book.getDiscountGoldNum();
                id = 1;
            }
            new BuyChapterTask(BatchBuyActivity.this, book, this.startChapterId, id, money) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    handleBuyResult((OnLineBuyResult) o);
                }

                protected void handleBuyResult(OnLineBuyResult buyResult) throws Exception {
                    // A null result leaves the screen open with no result set; the progress dialog
                    // still closes in onFinally.
                    if (buyResult != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("start_chapter_id_index", getStartIndex());
                        MainActivity.sendNavigationEvent(BatchBuyActivity.this, BatchBuyActivity.this.getLocation(), Location.any);
                        // The caller receives the start index with RESULT_OK.
                        BatchBuyActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                        ToastUtil.show(BatchBuyActivity.this.getApplicationContext(), "购买成功!" + "实际扣除:" + buyResult.getBuyCoin() + "金币");
                        // Saved again from the check box, so the stored flag matches the box after
                        // the purchase.
                        PathUtil.saveAutoBuyFlag(BatchBuyActivity.this.book.getBookID(), autoBuyCheckBox.isChecked());
                        BatchBuyActivity.this.finish();
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    if (!(e instanceof OperationCanceledException)) {
                        super.onException(e);
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    BatchBuyActivity.this.closeProgressDialog();
                }
            }.execute();
        }
    }

    private void refreshPrices() {
        // Reset first, so an early return for an empty map leaves the full-price rate.
        buyRate = 1.0f;
        if (configMap == null || configMap.size() == 0) {
            tagLayout.setVisibility(View.GONE);
            return;
        }

        tagLayout.setVisibility(View.VISIBLE);

        // Order matters. The i-th entry here pairs with the i-th child of tagLayout, so each
        // button and its tag view are shown or hidden together by position.
        LinkedHashMap<String, RadioButton> radioButtonFlagMap = new LinkedHashMap<String, RadioButton>();
        radioButtonFlagMap.put("0", radioButton0);
        radioButtonFlagMap.put("10", radioButton10);
        radioButtonFlagMap.put("40", radioButton40);
        radioButtonFlagMap.put("100", radioButton100);

        View[] allTagViews = new View[tagLayout.getChildCount()];
        for (int i = 0; i < tagLayout.getChildCount(); i++) {
            allTagViews[i] = tagLayout.getChildAt(i);
        }

        int idx = 0;

        for (String k : radioButtonFlagMap.keySet()) {
            RadioButton rb = radioButtonFlagMap.get(k);
            OnLineBatchChapterConfig o = configMap.get(k);
            // a free option costing nothing is hidden
            if ("0".equals(k)) {
                if (o != null && o.getCoin() <= 0) {
                    rb.setVisibility(View.GONE);
                    allTagViews[idx].setVisibility(View.GONE);
                    // Advancing before continue keeps the next button paired with the next tag
                    // view.
                    idx += 1;
                    continue;
                }
            }

            // Options the server did not return are hidden. Returned ones are made visible again,
            // since a later reload can bring back an option hidden before.
            if (!configMap.containsKey(k)) {
                rb.setVisibility(View.GONE);
                allTagViews[idx].setVisibility(View.GONE);
            } else {
                rb.setVisibility(View.VISIBLE);
                allTagViews[idx].setVisibility(View.VISIBLE);
            }

            idx += 1;
        }

        String selectK = null;

        // Rates per button are 0 → 1.0, 10 → 0.9, 40 → 0.8 and 100 → 0.7. If checking a button
        // changes the group's choice, the group listener stores the new id and runs this method
        // again, and that pass takes the matching branch.
        if (checkedId == R.id.act_buy_book_radio_button_0) {
            buyRate = 1.0f;
            selectK = "0";
            RadioButton rb = radioButtonFlagMap.get(selectK);
            rb.setChecked(true);
        } else if (checkedId == R.id.act_buy_book_radio_button_10) {
            buyRate = 0.9f;
            selectK = "10";
            RadioButton rb = radioButtonFlagMap.get(selectK);
            rb.setChecked(true);
        } else if (checkedId == R.id.act_buy_book_radio_button_40) {
            buyRate = 0.8f;
            selectK = "40";
            RadioButton rb = radioButtonFlagMap.get(selectK);
            rb.setChecked(true);
        } else if (checkedId == R.id.act_buy_book_radio_button_100) {
            buyRate = 0.7f;
            selectK = "100";
            RadioButton rb = radioButtonFlagMap.get(selectK);
            rb.setChecked(true);
        } else {
            // No button has been chosen yet. The screen defaults to the "10" option at 0.9 when
            // the server offers it, else to "0" at full price; the button is forced visible
            // because the loop above may have hidden it.
            buyRate = 1.0f;
            selectK = "0";
            if (configMap.containsKey("10")) {
                selectK = "10";
                buyRate = 0.9f;
            }
            RadioButton rb = radioButtonFlagMap.get(selectK);
            rb.setVisibility(View.VISIBLE);
            rb.setChecked(true);
        }

        this.freeConfig = configMap.get("0");
        this.selectedConfig = configMap.get(selectK);

        chapterStartView.setText(freeConfig.getName());
        chapterEndView.setText(selectedConfig.getName());

        // For example, a 400-coin option with button 40 checked shows 400 struck through and 320
        // as the price to pay.
        int discountedPrice = (int) (this.selectedConfig.getCoin() * buyRate);
        Paint pricePaint = this.priceView.getPaint();
        // strike through the original price
        pricePaint.setFlags(pricePaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.priceView.setText(" " + selectedConfig.getCoin() + "金币");

        this.discountPriceView.setText(discountedPrice + "金币");
    }

}
