package standin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The plain banner that the ad stand-ins show in place of an ad: a solid bar with a word on it.
 */
public final class PlaceholderBanner {

    private PlaceholderBanner() {
    }

    public static void showIn(ViewGroup container, String label, int color) {
        Context context = container.getContext();
        TextView banner = new TextView(context);
        banner.setText(label);
        banner.setTextColor(Color.WHITE);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(color);
        int height = (int) (50 * context.getResources().getDisplayMetrics().density);
        container.removeAllViews();
        container.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
