/*
 * Builds the chosen Activity by class name and waits until its RecyclerView lists at least one
 * item. It then renders the whole window into an 822 by 1462 bitmap, writes it as PNG, and walks
 * the view tree printing the title and each shown, non-empty TextView. The sample server is
 * stopped in a finally block whether or not any step fails.
 */
package com.mivorio.dev872461.app1019693;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev872461.app1019693.sample.SampleAudioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command, not a test: runs the screen named by -Dscreen under Robolectric with the
 * sample audio server, saves a picture of it to target/SCREEN.png and prints its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartScreen {

    @Test
    public void run() throws Exception {
        // The value must be a simple class name; it is joined to this class's package below, so
        // Audio579770 becomes com.mivorio.dev872461.app1019693.Audio579770.
        String screen = System.getProperty("screen", "Audio579747");
        SampleAudioServer server = SampleAudioServer.start(SampleAudioServer.PORT);
        try {
            AppHost host = new AppHost();
            // An unknown name fails with ClassNotFoundException, and a class that is not an
            // Activity fails in asSubclass with ClassCastException.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(getClass().getPackage().getName() + "." + screen)
                            .asSubclass(Activity.class)).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The adapter can still be null right after setup, so it is checked before its count
            // is read.
            host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            host.settle();
            save(activity.getWindow().getDecorView(), "target/" + screen + ".png");
            System.out.println("Screen " + screen + ", title: " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void save(View root, String path) throws IOException {
        // 822 by 1462 pixels is the configured 411 by 731 dp at xhdpi, whose density is 2, so the
        // picture matches the qualifiers above.
        root.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1462, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 822, 1462);
        Bitmap bitmap = Bitmap.createBitmap(822, 1462, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden branch is
        // skipped whole, children included.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
