// Stand-in for SegmentedButton of com.github.addisonElliott:SegmentedButton 3.1.9, a JitPack-only library not reachable
// here: one button of a SegmentedButtonGroup, with only the members this app calls. It is a TextView that shows its
// text in the selected typeface while it is the group's selected button.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SegmentedButton extends TextView {

    private Typeface textTypeface;
    private Typeface selectedTextTypeface;

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextTypeface(Typeface typeface) {
        textTypeface = typeface;
        setSelected(isSelected());
    }

    public void setSelectedTextTypeface(Typeface typeface) {
        selectedTextTypeface = typeface;
        setSelected(isSelected());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Typeface typeface = selected ? selectedTextTypeface : textTypeface;
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
