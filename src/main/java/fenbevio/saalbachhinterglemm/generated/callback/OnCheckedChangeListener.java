/*
 * Turns CompoundButton check changes into calls to one Listener and adds the sourceId fixed at
 * construction, so a single listener can tell several buttons apart.
 */
package fenbevio.saalbachhinterglemm.generated.callback;

import android.widget.CompoundButton;

public final class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final Listener mListener;
    final int mSourceId;
    public OnCheckedChangeListener(Listener listener, int sourceId) {
        this.mListener = listener;
        this.mSourceId = sourceId;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        this.mListener._internalCallbackOnCheckedChanged(this.mSourceId , button, checked);
    }
    public interface Listener {
        void _internalCallbackOnCheckedChanged(int sourceId, CompoundButton button, boolean checked);
    }
}
