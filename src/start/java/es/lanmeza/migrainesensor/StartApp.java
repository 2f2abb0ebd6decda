/*
 * Launches the app through Host against a local WeatherServer and optionally runs one search. It
 * then prints the visible texts of the activity window and of any showing dialog, and renders the
 * activity window to a PNG file. The search waits for whichever answer comes first: a toast, a
 * shown reading or the cities dialog. After 10 s it goes on even if none came, so the output shows
 * whatever state the screen reached.
 */
package es.lanmeza.migrainesensor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import openweathermap.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs MainActivity under Robolectric as Android would, against the OpenWeatherMap
 * stand-in on 127.0.0.1, prints the texts that the screen shows and saves it as
 * target/migrainesensor.png. With -Dcity=NAME it types NAME and presses search first.
 * Run: mvn -q test -Dtest=StartApp [-Dcity=Madrid]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
public class StartApp {
    @Test
    public void start() throws IOException {
        WeatherServer server = new WeatherServer(0, WeatherServer.CITIES, 0);
        // The server is stopped in finally, so a failed launch or write does not leave it running.
        try {
            ActivityController<MainActivity> controller = Host.launch(server.url());
            MainActivity activity = controller.get();
            // An empty or missing city property skips the search and prints the screen as
            // launched.
            String city = System.getProperty("city", "");
            if (!city.isEmpty()) {
                ((EditText) activity.findViewById(R.id.txtLocation)).setText(city);
                activity.findViewById(R.id.btnSearch).performClick();
                Host.waitFor(() -> ShadowToast.getLatestToast() != null
                        || ((TextView) activity.findViewById(R.id.tvLocation)).getText().length() > 0
                        || activity.getSupportFragmentManager().findFragmentByTag("cities_dialog") != null);
                if (ShadowToast.getLatestToast() != null) {
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
            View screen = activity.getWindow().getDecorView();
            print(screen);
            // A dialog has its own window outside the activity's decor view, so its texts are
            // walked separately.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("Dialog:");
                print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            }
            // The bitmap takes the decor view's laid-out size, set by the w400dp-h780dp
            // qualifiers; NATIVE graphics mode makes draw() produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if
            // target/ does not exist there.
            try (FileOutputStream png = new FileOutputStream("target/migrainesensor.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screen saved as target/migrainesensor.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped with its whole
     * subtree, and only non-empty TextView texts are printed, which includes buttons and edit
     * fields since they extend TextView.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
