// Stand-in for SegmentedButtonGroup of com.github.addisonElliott:SegmentedButton 3.1.9, a JitPack-only library not
// reachable here: a row of SegmentedButtons of which one, at first the first, is selected; tapping another selects it
// and tells the listener its position. Only the members this app calls.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private OnPositionChangedListener onPositionChangedListener;
    private int position;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener onPositionChangedListener) {
        this.onPositionChangedListener = onPositionChangedListener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof SegmentedButton) {
            child.setSelected(indexOfChild(child) == position);
            child.setOnClickListener(v -> select(indexOfChild(v)));
        }
    }

    private void select(int newPosition) {
        if (newPosition == position) {
            return;
        }
        getChildAt(position).setSelected(false);
        getChildAt(newPosition).setSelected(true);
        position = newPosition;
        if (onPositionChangedListener != null) {
            onPositionChangedListener.onPositionChanged(newPosition);
        }
    }
}
