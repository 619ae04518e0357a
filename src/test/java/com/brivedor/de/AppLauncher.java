package com.brivedor.de;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * Starts the app in Robolectric, its host here, as a person would (see README): the splash, then
 * the main screen with RadioService bound. It prints what each page shows and writes a screenshot
 * of each page to target/. It starts the stand-in server unless one is running or -Dstandin=off.
 * Not part of the test run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // -Dstandin=off starts no server here.
        StandInServer server = "off".equals(System.getProperty("standin")) ? null : StandInServer.startUnlessRunning();
        MainActivity main = new AppHost().launch();
        AppHost.idle(1000);
        ViewPager pager = main.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // false skips the scroll animation, so the page is in place after the idle.
            pager.setCurrentItem(page, false);
            AppHost.idle(500);
            // Assumes the fragment manager lists the pages in adapter order.
            Fragment fragment = main.getSupportFragmentManager().getFragments().get(page);
            System.out.println("== page " + page + ": " + fragment.getClass().getSimpleName());
            printTexts(fragment.getView());
            View screen = main.getWindow().getDecorView();
            // Draws the whole window, including the message line and the controls bar, not only
            // the page.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/main-screen-" + page + ".png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("screenshots: target/main-screen-*.png");
        if (server != null) {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
