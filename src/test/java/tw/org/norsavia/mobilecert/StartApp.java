/*
 * Starts MainActivity under Robolectric with native graphics and waits until the branch spinner
 * has an adapter. It then prints every visible text, or the hint of an empty field, and renders
 * the window's decor view into a PNG. TestBackend.reset runs first so that singletons and the
 * default EventBus start empty.
 */
package tw.org.norsavia.mobilecert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tw.org.norsavia.mobilecert.activity.MainActivity;

/**
 * The start command (mvn test -Dtest=StartApp, left out of the normal test run): the stand-in
 * server comes up, Robolectric launches MainActivity as a phone's launcher would, and the texts on
 * the screen are printed and the screen saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestBackend.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spHosp = activity.findViewById(R.id.spHosp);
        // The adapter is set only in the BRANCH_INFOS case, so a non-null adapter shows that the
        // branch reply has been handled.
        TestBackend.waitFor(() -> spHosp.getAdapter() != null, "the branch list");

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view, and NATIVE graphics mode makes the
        // canvas draw real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // If screenshot.dir is unset, the parent is null and the file is created relative to the
        // working directory.
        File file = new File(System.getProperty("screenshot.dir"), "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private void printTexts(View view) {
        // A view that is not visible skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence hint = textView.getHint();
            // EditText and Button are TextViews too, so an empty account field prints its hint in
            // brackets, for example "[hint]".
            if (textView.getText().length() > 0) System.out.println(textView.getText());
            else if (hint != null) System.out.println("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
