/*
 * Builds toasts with a rounded, coloured text view in place of the default look; the caller shows
 * the returned toast.
 */
package app.video.convert.util.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

/** Toasts coloured by their type: 0 info, 1 success, 2 warning, 3 error. */
public class ToastUtils {

    public static final int DEFAULT_DURATION = Toast.LENGTH_SHORT;
    public static final int ERROR = 3;
    private static final int[] COLORS = {0xFF424242, 0xFF2E7D32, 0xFFEF6C00, 0xFFC62828};

    public static Toast makeText(Context context, String text, int duration, int type) {
        Toast toast = Toast.makeText(context, text, duration);
        TextView view = new TextView(context);
        // 12dp in pixels, used for the side padding and the corner radius and halved for top and
        // bottom: at density 2 this gives 24px and 12px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padding);
        // Out-of-range types are clamped: -1 uses the info colour and 7 the error colour.
        background.setColor(COLORS[Math.max(0, Math.min(type, COLORS.length - 1))]);
        view.setBackground(background);
        toast.setView(view);
        return toast;
    }
}
