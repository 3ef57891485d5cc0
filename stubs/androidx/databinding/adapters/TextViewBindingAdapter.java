package androidx.databinding.adapters;

import android.widget.TextView;

/**
 * Stand-in for androidx.databinding:databinding-adapters' TextViewBindingAdapter, which is not
 * served here: sets a bound text unless the view shows the same text already.
 */
public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText || (text == null && oldText.length() == 0) || (text != null && text.toString().equals(oldText.toString()))) {
            return;
        }
        view.setText(text);
    }
}
