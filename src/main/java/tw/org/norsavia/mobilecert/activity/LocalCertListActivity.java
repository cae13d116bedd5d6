/*
 * Builds one card for each branch where the current user has a stored key record, showing whether
 * it is the selected branch, whether the record is bound to this device, whether a PIN is stored,
 * and the apply date. init binds the views through setView, connects pull-to-refresh to a full
 * rebuild, and builds the list once. Each build clears the container first and falls back to an
 * empty-state view when no branch yields a card.
 */
package tw.org.norsavia.mobilecert.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.model.BranchInfoModel;
import tw.org.norsavia.mobilecert.model.UserRsaKeyModel;
import tw.org.norsavia.mobilecert.util.FunctionUtil;

/**
 * 本機憑證列表：依院區列出裝置上已存的憑證卡。
 * 支援下拉更新。
 */
public class LocalCertListActivity extends CustomBaseActivity {

    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.btnClose)
    ImageView btnClose;
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.llCards)
    LinearLayout llCards;

    @Override
    public void init() {
        setView(R.layout.activity_local_cert_list);
        // The swipe view is used only after setView, because that is where the bound fields are
        // filled.
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.cmuh_brand_blue));
        swipeRefresh.setOnRefreshListener(() -> {
            buildCertCards();
            // The rebuild runs synchronously on the UI thread, so the spinner is cleared 400 ms
            // later to keep the indicator visible briefly.
            swipeRefresh.postDelayed(() -> swipeRefresh.setRefreshing(false), 400);
        });
        buildCertCards();

    }

    // 長按時顯示測試用假資料選單（目前未掛到任何 View）
    private boolean onLongClickShowMockMenu(View v) {
        showMockMenu();
        return true;
    }

    private void showMockMenu() {
        String[] items = {"顯示假資料(各院區)", "顯示空清單", "還原真實資料"};
        new AlertDialog.Builder(this)
                .setTitle("測試（假資料）")
                .setItems(items, (d, which) -> {
                    if (which == 0) buildMockCards();
                    else if (which == 1) buildMockEmpty();
                    else buildCertCards();
                })
                .setNegativeButton(getString(R.string.alert_btn_cancel), null)
                .show();
    }

    private void buildMockCards() {
        llCards.removeAllViews();
        String selectBranchNo = safeString(userSingleton.getStrSelectBranchNo());
        // 假資料：院區名稱與目前院區取自實際資料；綁定狀態 / PIN / 時間為固定模擬組合。
        boolean[][] mockFlags = {
                {true, true},   // 本裝置綁定 + 已設 PIN
                {false, true},  // 他裝置綁定 + 已設 PIN（警示）
                {true, false},  // 本裝置綁定 + 未設 PIN（警示）
        };
        String[] mockTimes = {"2026/06/01", "2025/11/20", "2026/03/15"};
        int idx = 0;
        for (BranchInfoModel branch : userSingleton.getBranchInfoList()) {
            String branchName = safeString(branch.getStrRemark()); // 院區名稱
            if (branchName.isEmpty()) continue;
            String branchNo = safeString(branch.getStrBranchNo());
            int m = idx % 3;
            llCards.addView(makeCard(branchName, branchNo.equals(selectBranchNo),
                    mockFlags[m][0], mockFlags[m][1], mockTimes[m]));
            idx++;
        }
        if (idx == 0) buildMockEmpty();
    }

    private void buildMockEmpty() {
        llCards.removeAllViews();
        llCards.addView(LayoutInflater.from(this).inflate(R.layout.item_local_cert_empty, llCards, false));
    }

    @OnClick({R.id.btnClose})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnClose:
                finish();
                break;
        }
    }

    private void buildCertCards() {
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        llCards.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        // safeString turns nulls into empty strings so the equals calls below can't throw.
        String userId = safeString(userSingleton.getStrUserId());
        String deviceId = safeString(FunctionUtil.getDeviceId(this));
        String selectBranchNo = safeString(userSingleton.getStrSelectBranchNo());
        int cardCount = 0;

        for (BranchInfoModel branch : userSingleton.getBranchInfoList()) {
            String branchNo = safeString(branch.getStrBranchNo());
            // A branch without a number can't key a record lookup, so it is skipped.
            if (branchNo.isEmpty()) {
                continue;
            }

            UserRsaKeyModel model = userSingleton.getUserRsaKeyModel(userId, branchNo);
            if (model == null) {
                continue;
            }

            // Only branches with a stored record are counted, and a count of zero shows the
            // empty-state view.
            cardCount++;
            String branchName = safeString(branch.getStrRemark());
            if (branchName.isEmpty()) {
                // For example, a branch numbered "02" with no remark is labeled "院區 02".
                branchName = "院區 " + branchNo;
            }

            boolean isCurrentBranch = branchNo.equals(selectBranchNo);
            // A null stored device ID becomes "", which doesn't match a non-empty device ID, so
            // the card shows another device.
            boolean isBoundToThisDevice = safeString(model.getStrDeviceId()).equals(deviceId);
            // This only checks that the stored, still encrypted PIN field is non-empty; it doesn't
            // decrypt it.
            boolean hasPin = !safeString(model.getStrPinCode()).isEmpty();

            llCards.addView(makeCard(branchName, isCurrentBranch, isBoundToThisDevice,
                    hasPin, displayDateFromRaw(model.getStrApplyTime())));
        }

        if (cardCount == 0) {
            View emptyView = inflater.inflate(R.layout.item_local_cert_empty, llCards, false);
            llCards.addView(emptyView);
        }
    }

    /**
     * The card is inflated against llCards without attaching, so it gets the parent's layout
     * params while the caller adds it. Amber text marks another device or a missing PIN.
     */
    private View makeCard(String branchName, boolean isCurrentBranch, boolean boundThisDevice,
                           boolean hasPin, String applyTime) {
        View card = LayoutInflater.from(this)
                .inflate(R.layout.item_local_cert_card, llCards, false);
        ((TextView) card.findViewById(R.id.tvBranchName)).setText(branchName);
        card.findViewById(R.id.tvCurrentTag).setVisibility(
                isCurrentBranch ? View.VISIBLE : View.GONE);

        TextView tvBind = card.findViewById(R.id.tvBindDevice);
        tvBind.setText(boundThisDevice
                ? R.string.local_cert_this_device : R.string.local_cert_other_device);
        tvBind.setTextColor(ContextCompat.getColor(this,
                boundThisDevice ? R.color.dash_text_primary : R.color.dash_amber));

        TextView tvPin = card.findViewById(R.id.tvPinStatus);
        tvPin.setText(hasPin ? R.string.local_cert_pin_set : R.string.local_cert_pin_unset);
        tvPin.setTextColor(ContextCompat.getColor(this,
                hasPin ? R.color.dash_text_primary : R.color.dash_amber));

        ((TextView) card.findViewById(R.id.tvApplyTime)).setText(
                (applyTime == null || applyTime.isEmpty()) ? getString(R.string.dash_no_data) : applyTime);
        return card;
    }

    /**
     * A raw value in the form yyyy-MM-dd HH:mm keeps its first ten characters with dashes turned
     * into slashes, giving yyyy/MM/dd. Shorter values are returned unchanged, and null becomes "",
     * which makes makeCard show the no-data text.
     */
    private String displayDateFromRaw(String rawDate) {
        String value = safeString(rawDate);
        if (value.length() < 10) {
            return value;
        }
        return value.substring(0, 10).replace("-", "/");
    }

    private String safeString(String value) {
        return value == null ? "" : value;
    }
}
