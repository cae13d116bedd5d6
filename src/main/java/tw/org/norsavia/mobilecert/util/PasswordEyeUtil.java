package tw.org.norsavia.mobilecert.util;

import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

import tw.org.norsavia.mobilecert.R;

/**
 * 密碼框眼睛切換工具：讓 EditText 內建的右側 drawable 變成眼睛按鈕，
 * 點一下就在明文/遮蔽之間切換。
 *
 * 用例（Java Activity）：
 *   EditText etPwd = findViewById(R.id.et_pwd);
 *   PasswordEyeUtil.attach(etPwd);
 *
 * XML 設定（任一個 view 都可以）：
 *   <EditText
 *       android:drawableEnd="@drawable/ic_eye"
 *       android:inputType="textPassword" ... />
 *
 * 圖示：
 *   ic_eye_off  — 密碼隱藏狀態，按下切明文
 *   ic_eye      — 密碼可見狀態，按下切遮蔽
 */
public class PasswordEyeUtil {

    private PasswordEyeUtil() {}

    /**
     * 為指定的 EditText 啟用眼睛切換功能。
     * - 偵測輸入框目前是否為 PasswordTransformation（即 textPassword inputType）
     * - 初始依該狀態設定眼睛圖示
     * - 監聽 ACTION_UP 並偵測觸摸點是否落在右側 drawable 範圍，是就切換顯示
     *
     * @param editText 要綁定的輸入框（會被 setOnTouchListener 覆蓋）
     */
    public static void attach(EditText editText) {
        if (editText == null) return;
        setEyeIcon(editText, isHidden(editText));
        editText.setOnTouchListener((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) return false;
            Drawable[] drawables = editText.getCompoundDrawablesRelative();
            if (drawables[2] == null) return false;
            // 右側 drawable 的 X 範圍（EditText 右邊界 - 右側 padding - drawable 寬度 ~ 右邊界 - 右側 padding）
            int drawableStartX = editText.getWidth() - editText.getPaddingRight() - drawables[2].getBounds().width();
            if (event.getX() >= drawableStartX) {
                toggle(editText);
                return true;
            }
            return false;
        });
    }

    /** 目前 EditText 的 transformation 是否為密碼遮蔽（textPassword）。 */
    private static boolean isHidden(EditText editText) {
        return editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    /** 切換遮蔽/明文，並更新 cursor 位置 + 眼睛圖示。 */
    private static void toggle(EditText editText) {
        boolean wasHidden = isHidden(editText);
        if (wasHidden) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // 保持光標在文字尾端（設定 transformation 後有時會漂到開頭）
        editText.setSelection(editText.getText().length());
        setEyeIcon(editText, !wasHidden);
    }

    /**
     * 設定眼睛 drawable。
     * @param showOffIcon true → 顯示閉眼（提示「按下可切到明文」）
     *                    false → 顯示張眼（提示「按下可遮蔽」）
     */
    private static void setEyeIcon(EditText editText, boolean showOffIcon) {
        Drawable[] drawables = editText.getCompoundDrawablesRelative();
        int resId = showOffIcon ? R.drawable.ic_eye_off : R.drawable.ic_eye;
        Drawable newDrawable =
                editText.getContext().getDrawable(resId);
        // 保留既有 start/top/bottom drawable，只替換 end
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                drawables[0], drawables[1], newDrawable, drawables[3]);
        editText.setCompoundDrawablePadding(10);
    }
}
