/*
 * Launches the app under Robolectric the way a launcher would, by resolving the launcher intent to
 * the entry's target activity. It then prints the visible text and checkbox states of the window
 * and saves a PNG screenshot under target. The only assertion is that a launcher entry exists, so
 * the run checks little of the screen's content.
 */
package com.elrono.print.service;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a launcher does: mvn -B test -Dtest=StartApp. Prints
 * what the screen shows and saves a screenshot of it as target/settings-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher entry", entry);
        main.setComponent(new ComponentName(app, entry.activityInfo.name));
        // The activity class comes from targetActivity, so the launcher entry has to be an
        // activity-alias. For a plain activity entry targetActivity is null, and Class.forName
        // throws.
        Class<? extends Activity> target = Class.forName(entry.activityInfo.targetActivity).asSubclass(Activity.class);
        // visible() attaches the window so the decor view is laid out with a width and height.
        // Bitmap.createBitmap throws for a zero size.
        Activity activity = Robolectric.buildActivity(target, main).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Launched " + entry.activityInfo.name + " -> " + target.getName() + ":");
        print(screen, "  ");
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory. FileOutputStream throws
        // FileNotFoundException if no target directory exists there.
        File file = new File("target", "settings-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CheckBox is a subclass of TextView, so it is tested first and printed as [x] or [ ]
        // without its label text.
        if (view instanceof CheckBox) {
            System.out.println(indent + (((CheckBox) view).isChecked() ? "[x]" : "[ ]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent as their parent, so the output is a flat list
                // rather than nested by depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
