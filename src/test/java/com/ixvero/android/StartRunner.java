package com.ixvero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.utils.HmDispatcherActivity;
import com.ixvero.standin.calendar.StandInCalendarProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): does the host's part. With the backend stand-in on loopback, Robolectric
 * creates HmApplication from the manifest; this registers the calendar stand-in (the device's
 * calendar app), opens the launcher activity as Android would, follows the activities the app
 * starts, lets the main looper run until the app settles, prints the activity that shows with its
 * visible texts and writes a PNG of its window to target/screens/. -Dstart.phone=5125550100
 * starts signed in as that seed user.
 * Run: mvn -B test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    @BeforeClass
    public static void backend() {
        StandInBackend.get();
    }

    @Test
    public void start() throws Exception {
        // the device's calendar app, which the tour reminders write to
        Robolectric.setupContentProvider(StandInCalendarProvider.class, StandInCalendarProvider.AUTHORITY);
        String phone = System.getProperty("start.phone");
        if (phone != null && !phone.isEmpty()) {
            AppHost.signIn(phone);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), HmDispatcherActivity.class.getName());
        Activity showing = AppHost.open(launch);
        for (int i = 0; i < 10; i++) {
            AppHost.settle(1500);
            Activity next = AppHost.follow(showing);
            if (next == null) {
                break;
            }
            showing = next;
        }
        AppHost.settle(1500);

        System.out.println("[start] showing " + showing.getClass().getName());
        View root = showing.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, showing.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] window written to " + png.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[start]   \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
