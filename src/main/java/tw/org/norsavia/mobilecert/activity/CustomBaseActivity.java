/*
 * Gives the app's activities a common start-up sequence and shared helpers. onCreate calls the
 * subclass's init, and init is expected to call setView, which sets the layout, binds annotated
 * views and creates the shared gson and userSingleton fields. Until setView runs, both fields are
 * null, so getCertVerifyInfo and anything else that reads them must come after it. The remaining
 * helpers swap fragments, build an encrypted verification payload from the current user's data,
 * and show a one-button alert that can also close the activity.
 */
package tw.org.norsavia.mobilecert.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.gson.Gson;

import tw.org.norsavia.mobilecert.UserSingleton;
import tw.org.norsavia.mobilecert.model.CertVerifyInfoModel;
import tw.org.norsavia.mobilecert.util.FunctionUtil;

public abstract class CustomBaseActivity extends AppCompatActivity {

    protected UserSingleton userSingleton;
    protected Gson gson;

    public abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs after super.onCreate, so subclasses can safely set content and touch the
        // window inside it.
        init();
    }

    public void setView(int layoutId) {
        setContentView(layoutId);
        // Binding has to follow setContentView because it looks views up in the layout that was
        // just set; if the order is swapped, the required lookups fail.
        ButterKnife.bind(this);
        gson = new Gson();
        userSingleton = UserSingleton.getInstance(this);
    }

    public void goToFragment(int layoutId, Fragment fragment) {
        goFragment(layoutId, fragment, null);
    }

    public void goToFragment(int layoutId, Fragment fragment, Bundle args) {
        goFragment(layoutId, fragment, args);
    }

    private void goFragment(int layoutId, Fragment fragment, Bundle args) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (args != null) {
            fragment.setArguments(args);
        }

        // replace removes whatever fragment is in layoutId, and nothing is added to the back
        // stack, so Back leaves the activity instead of restoring the previous fragment.
        fragmentTransaction.replace(layoutId, fragment);
        fragmentTransaction.commit();
    }

    public void replaceFragment(Fragment fragment, boolean backStatus) {
        baseReplace(fragment, backStatus);
    }

    private void baseReplace(Fragment fragment, boolean backStatus) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // android.R.id.content is the activity's root content container, so the fragment covers
        // the whole screen.
        fragmentTransaction.replace(android.R.id.content, fragment);
        // Add the transaction to the back stack
        if (backStatus) {
            // Only with backStatus true can Back undo this replacement.
            fragmentTransaction.addToBackStack(null);
        }

        // Commit the transaction
        fragmentTransaction.commit();
        if (getFragmentManager() != null) {
            getFragmentManager().executePendingTransactions();
        }
    }

    protected String getCertVerifyInfo(String strVerifyValue) {
        CertVerifyInfoModel certVerifyInfoModel = new CertVerifyInfoModel();
        certVerifyInfoModel.setStrUserId(userSingleton.getStrUserIdNo());
        certVerifyInfoModel.setStrAppId("ver1.0");
        certVerifyInfoModel.setStrDeviceId(FunctionUtil.getDeviceId(this));
        // A null verify value is stored as an empty string, so the field still appears in the
        // JSON; Gson leaves null fields out by default.
        certVerifyInfoModel.setStrVerifyValue(strVerifyValue == null ? "" : strVerifyValue);
        certVerifyInfoModel.setStrBranchNo(userSingleton.getStrSelectBranchNo());

        // The serialized model is encrypted with the user ID number as the key argument and the
        // flag false, so the result depends on userSingleton already holding that number.
        return new FunctionUtil().encryptByAES(gson.toJson(certVerifyInfoModel), userSingleton.getStrUserIdNo(), false);
    }

    protected void showAlertDialog(String title, String message, Boolean isLogOut) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);

        alert.setNegativeButton(
                "確定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // isLogOut is a boxed Boolean and is unboxed here when the button is
                        // tapped, so callers must pass a non-null value; true closes the activity
                        // after the user acknowledges, and false only dismisses the dialog.
                        if (isLogOut) {
                            finish();
                        }
                    }
                });
        alert.show();
    }
}
