package cn.drabeto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs FancyDemo in its host (Robolectric) against the stand-in server that is already
 * up, and prints the buttons it shows. Run with `mvn -q test -Dtest=DemoStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {

    @Test
    public void start() {
        FancyDemo demo = Robolectric.buildActivity(FancyDemo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("FancyDemo started; visible buttons:");
        print(demo.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
