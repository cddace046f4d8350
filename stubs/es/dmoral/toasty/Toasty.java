package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library (styled toasts), which is not served here: error() gives a
 * plain Toast whose text shows white on a red background.
 */
public class Toasty {

    private static final int ERROR_COLOR = Color.rgb(0xD5, 0x00, 0x00);

    /** An unshown Toast in the error colour; the caller calls show(). */
    public static Toast error(Context context, CharSequence message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(ERROR_COLOR);
        background.setCornerRadius(24 * density);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setBackground(background);
        int padding = (int) (12 * density);
        text.setPadding(2 * padding, padding, 2 * padding, padding);
        // No icon is shown here, while Toasty's error() adds its error icon by default.
        toast.setView(text);
        return toast;
    }
}
