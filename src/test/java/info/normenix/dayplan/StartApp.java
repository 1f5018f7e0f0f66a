/*
 * A manual run with no assertions. It builds one MainActivity, made visible on a 360x640 dp
 * screen, and collects a plain-text report of it. It then draws the decor view into a bitmap using
 * native graphics, so the PNG shows real rendering. It fails only when a cast view has another
 * type, when the window has no size, or when the file cannot be written.
 */
package info.normenix.dayplan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import info.normenix.dayplan.objects.DrawerItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app for a person, as Android would start it (there is no device here): Robolectric
 * creates DayPlanApplication and MainActivity, this prints the title, the drawer entries and the
 * tasks shown, and writes the window to target/screen.png. Surefire's default run leaves it out;
 * start it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // visible() attaches the window so that views are measured and laid out; without it the
        // decor view has no size to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Lets the cards' fade-in run, as a person would wait for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StringBuilder out = new StringBuilder("Title: " + activity.getSupportActionBar().getTitle() + "\nDrawer:\n");
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer adapter also holds rows that are not DrawerItem, such as a header, and only
        // DrawerItem rows are printed.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (drawer.getAdapter().getItem(i) instanceof DrawerItem)
                out.append("  ").append(((DrawerItem) drawer.getAdapter().getItem(i)).getTitle()).append('\n');
        out.append("Tasks shown:\n");
        ListView tasks = (ListView) activity.findViewById(R.id.list_view);
        // The list is null when another screen, such as About on a first run, opens first; only
        // rows that exist as children are read, so rows off screen are not printed.
        for (int i = 0; tasks != null && i < tasks.getChildCount(); i++) {
            TextView title = (TextView) tasks.getChildAt(i).findViewById(R.id.list_item_task_cards_title);
            TextView time = (TextView) tasks.getChildAt(i).findViewById(R.id.list_item_task_cards_time);
            // Children with no title view are skipped, and the time view is expected whenever the
            // title view is present.
            if (title != null)
                out.append("  ").append(time.getText()).append("  ").append(title.getText()).append('\n');
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is zero, which happens if the window was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This relative path is resolved against the working directory, and the target directory
        // must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.print(out.append("Screen: ").append(png.getPath()).append('\n'));
    }
}
