/*
 * Prints the home screen as text. It launches SplashActivity with the launcher intent, follows it
 * to MainActivity and waits for the sliders and their books. It then writes each slider's title
 * and book captions to standard output. It makes no assertions of its own.
 */
package com.brivalix;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The README's start: the launcher's SplashActivity runs its checks, then this prints the home screen. */
@Config(qualifiers = "w1280dp-h800dp")
public class HomeScreen extends AppTest {

    @Test
    public void show() {
        // This is the intent a launcher would send, so the splash screen starts as it would on a
        // real app launch.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brivalix");
        MainActivity main = next(start(SplashActivity.class, launch).get(), MainActivity.class).get();
        LinearLayout sliders = main.findViewById(R.id.sliderParentLayout);
        waitUntil(() -> sliders.getChildCount() > 1);
        StringBuilder screen = new StringBuilder("Home screen:\n");
        for (int i = 0; i < sliders.getChildCount(); i++) {
            ViewGroup slider = (ViewGroup) sliders.getChildAt(i);
            RecyclerView books = slider.findViewById(R.id.recyclerView);
            // Waits until every adapter item has a bound view, so the printed captions are
            // complete.
            waitUntil(() -> books.getChildCount() == books.getAdapter().getItemCount());
            screen.append("  ").append(((TextView) slider.findViewById(R.id.sliderTitle)).getText()).append(":");
            for (int j = 0; j < books.getChildCount(); j++) {
                // Example: three books print as " A, B, C" after the slider title and its colon.
                screen.append(j == 0 ? " " : ", ")
                        .append(((TextView) books.getChildAt(j).findViewById(R.id.caption)).getText());
            }
            screen.append('\n');
        }
        System.out.print(screen);
    }
}
