// The start: runs the app under Robolectric, which stands in for the phone. It pairs a stand-in
// mat (holding the licence limit date -Dmat.limitDate=yyyymmdd, if one is given), binds
// BTLEService and starts the licence stand-in as the host would, launches MainActivity and prints
// its screen; each line on standard input then taps what shows that text, and the screen is
// printed again. Activities that the app starts are launched, finished ones closed.
package com.example.mymatbtapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.example.mymatbtapp.CtrlActivity;
import com.example.mymatbtapp.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * main runs this class as a single JUnit test through JUnitCore, prints each failure's trace and
 * exits with 0 on success or 1 otherwise. The shown screen is the top of a stack of activity
 * controllers. settle pauses and stops the top before pushing each newly started activity, pops
 * finishing ones, and restarts the one beneath unless it is finishing too. Its check always
 * returns false, so each settle idles for its whole time before printing: 500 ms at launch and
 * 3000 ms after a tap. A CtrlActivity still on top when input ends gets another 10000 ms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInMat mat = new StandInMat("MyMatBT_0001", "00:11:22:33:44:01");
        mat.limitDate = System.getProperty("mat.limitDate");
        StandInMat.pair(mat);
        Host.start();
        new LicenceServerStandIn();
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle(500);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (!tap(stack.peek().get().findViewById(android.R.id.content), line.trim())) {
                System.out.println("(nothing shows \"" + line.trim() + "\")");
            }
            settle(3000);
        }
        if (stack.peek().get() instanceof CtrlActivity) {
            settle(10000);
        }
    }

    /** Lets time pass, launches what the app started, closes what finished, then prints the screen. */
    private void settle(long millis) throws InterruptedException {
        Host.idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(activityClass(next), next).setup());
            }
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.peek().get().isFinishing()) {
                    stack.peek().restart().resume();
                }
            }
            return false;
        }, millis);
        System.out.println("== " + stack.peek().get().getClass().getSimpleName() + " ==");
        print(stack.peek().get().findViewById(android.R.id.content), "");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "] " + (view.isEnabled() ? "on" : "off"));
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            String inner = view instanceof AdapterView ? indent + "  - " : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), inner);
            }
        }
    }

    /** Taps the first shown view whose text is text, a list's items by the list. */
    private static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View item = list.getChildAt(i);
                if (item instanceof TextView && ((TextView) item).getText().toString().trim().equals(text)) {
                    int position = list.getFirstVisiblePosition() + i;
                    return list.performItemClick(item, position, list.getItemIdAtPosition(position));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view.isEnabled() && view.performClick();
        }
        return false;
    }
}
