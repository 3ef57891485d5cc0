/*
 * Fills a ticket card from a ListItemTicket and routes the card's parking clicks and its state
 * switch to an OnClickListener. setTicket and setOnClickListener store the value, set a dirty bit
 * and request a rebind. executeBindings then snapshots and clears the bits under the object's
 * lock. When the ticket or invalidate-all bit is set, it reads the transfer info, the parking
 * bitmap and the nested MibeFenTicket to set the texts, the tracking image and the parking row's
 * visibility. Three callback objects carry source ids 1-3 back into the _internalCallback methods,
 * which read the current listener and ticket at event time.
 */
package fenbevio.saalbachhinterglemm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fenbevio.saalbachhinterglemm.BR;
import fenbevio.saalbachhinterglemm.generated.callback.OnCheckedChangeListener;
import fenbevio.saalbachhinterglemm.generated.callback.OnClickListener;

/**
 * Implements both Listener interfaces so that each callback object created in the constructor can
 * call back here with its source id.
 */
public class ListItemTicketBindingImpl extends ListItemTicketBinding implements OnCheckedChangeListener.Listener, OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts. Views with an id but no expression get slots 9-18, and
        // bound views take slots 0-8.
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.textViewTicketState, 9);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.textViewPassagesHeading, 10);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.textViewPassages, 11);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.textViewValidFrom, 12);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.textViewValidTo, 13);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.textViewValidFromHeading, 14);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.textViewValidToHeading, 15);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.imageViewIcon, 16);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.imageViewQrCode, 17);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.frameLayoutParkingTicketQR, 18);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.ImageView mboundView5;
    @NonNull
    private final android.widget.LinearLayout mboundView6;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.widget.CompoundButton.OnCheckedChangeListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public ListItemTicketBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 19 is the slot count, covering indexes 0-18.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private ListItemTicketBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means neither variable is an observable object, so changes inside a
        // ticket are not watched. Only calling setTicket again refreshes the views.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[18]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[17]
            , (androidx.appcompat.widget.SwitchCompat) bindings[1]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[15]
            );
        // Clears the tag on every view that has an expression, after mapBindings has used the tags
        // to fill the slots.
        this.imageViewParkingTicketButton.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView5 = (android.widget.ImageView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.LinearLayout) bindings[6];
        this.mboundView6.setTag(null);
        this.switchTicketState.setTag(null);
        this.textViewParkingTicket.setTag(null);
        this.textViewProductName.setTag(null);
        this.textViewTicketTransferInfo.setTag(null);
        this.textViewValidAreaName.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new OnClickListener(this, 3);
        mCallback2 = new OnCheckedChangeListener(this, 1);
        mCallback3 = new OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is invalidate all. It falls inside the 0x6 mask that rebinds the ticket
                // views, and it alone gates attaching the listeners.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The lock keeps this read consistent with setters running on other threads.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // These are the same ids the setters pass to notifyPropertyChanged. Any other id
        // returns false.
        boolean variableSet = true;
        if (BR.onClickListener == variableId) {
            setOnClickListener((com.fenbevio.iskilibrary.ticketwallet.OnClickListener) variable);
        }
        else if (BR.ticket == variableId) {
            setTicket((com.fenbevio.iskilibrary.ticketwallet.ListItemTicket) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets only flag 0x1, which neither the 0x6 nor the 0x4 mask covers, so this call alone
     * changes no view. The callbacks read mOnClickListener at event time, so the new listener
     * still takes effect on the next click.
     */
    public void setOnClickListener(@Nullable com.fenbevio.iskilibrary.ticketwallet.OnClickListener OnClickListener) {
        this.mOnClickListener = OnClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.onClickListener);
        super.requestRebind();
    }
    /**
     * Flag 0x2 falls inside the 0x6 mask, so the next executeBindings rewrites every
     * ticket-derived view.
     */
    public void setTicket(@Nullable com.fenbevio.iskilibrary.ticketwallet.ListItemTicket Ticket) {
        this.mTicket = Ticket;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.ticket);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The switch is empty because no local fields are registered, so this always returns
        // false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are snapshotted and then cleared under the lock. A setter that runs during
            // binding sets its bit in the fresh mDirtyFlags and gets a later pass instead of being
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String ticketProductName = null;
        com.fenbevio.iskilibrary.ticketwallet.OnClickListener onClickListener = mOnClickListener;
        java.lang.String ticketTicketTransferInfo = null;
        com.fenbevio.iskilibrary.ticketwallet.ListItemTicket ticket = mTicket;
        int viewParkingTicketVisibility = 0;
        android.graphics.Bitmap ticketParkingTicket = null;
        java.lang.String ticketMibeFenTicketValidAreaName = null;
        com.evberel.mibefen_plugin.object.MibeFenTicket ticketMibeFenTicket = null;
        boolean javaLangObjectNullMibeFenTicketViewParkingTicketVisibility = false;

        // Checks bit 0x2 (ticket) or 0x4 (invalidate all). After setTicket alone, dirtyFlags is
        // 0x2, and 0x2 & 0x6 = 0x2, so the ticket values are read. After setOnClickListener alone,
        // 0x1 & 0x6 = 0, so this block is skipped.
        if ((dirtyFlags & 0x6L) != 0) {



                // With a null ticket all three reads stay null, which leaves the parking row GONE
                // and the texts null.
                if (ticket != null) {
                    // read ticket.ticketTransferInfo
                    ticketTicketTransferInfo = ticket.getTicketTransferInfo();
                    // read ticket.parkingTicket
                    ticketParkingTicket = ticket.getParkingTicket();
                    // read ticket.mibeFenTicket
                    ticketMibeFenTicket = ticket.getMibeFenTicket();
                }


                // read ticket.parkingTicket != null
                javaLangObjectNullMibeFenTicketViewParkingTicketVisibility = (ticketParkingTicket) != (null);
            if((dirtyFlags & 0x6L) != 0) {
                if(javaLangObjectNullMibeFenTicketViewParkingTicketVisibility) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
                // read ticket.parkingTicket != null ? View.VISIBLE : View.GONE
                viewParkingTicketVisibility = ((javaLangObjectNullMibeFenTicketViewParkingTicketVisibility) ? (android.view.View.VISIBLE) : (android.view.View.GONE));

            // The product name and valid area come from the nested MibeFenTicket. If that is
            // null, both stay null even when the ticket exists.
            if (ticketMibeFenTicket != null) {
                // read ticket.mibeFenTicket.validAreaName
                ticketMibeFenTicketValidAreaName = ticketMibeFenTicket.getValidAreaName();
                // read ticket.mibeFenTicket.productName
                ticketProductName = ticketMibeFenTicket.getProductName();
            }
        }

        if ((dirtyFlags & 0x6L) != 0) {
            // The parking bitmap, which may be null, is passed unchanged to
            // HelperModule.styleTrackingImage for the image in slot 5.
            com.fenbevio.iskilibrary.helper.HelperModule.styleTrackingImage(this.mboundView5, ticketParkingTicket);
            // The row in slot 6 is VISIBLE only when the ticket has a parking bitmap; otherwise it
            // is GONE and takes no space.
            this.mboundView6.setVisibility(viewParkingTicketVisibility);
            // TextViewBindingAdapter.setText skips the update when the text is unchanged, so
            // repeated rebinds don't reset these views.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewProductName, ticketProductName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewTicketTransferInfo, ticketTicketTransferInfo);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewValidAreaName, ticketMibeFenTicketValidAreaName);
        }
        // The listeners are attached only on a full invalidate, which the constructor triggers.
        // The callback objects never change, so later rebinds need not reattach them.
        if ((dirtyFlags & 0x4L) != 0) {

            this.imageViewParkingTicketButton.setOnClickListener(mCallback4);
            // With a null inverse listener, the switch's state is not written back into the
            // ticket; toggles go only to mCallback2.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchTicketState, mCallback2, (androidx.databinding.InverseBindingListener)null);
            this.textViewParkingTicket.setOnClickListener(mCallback3);
        }
    }
    /**
     * Source ids 3 and 2 both call onClickParking with the clicked view; any other id does
     * nothing.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 3: {
                // localize variables for thread safety
                // onClickListener != null
                boolean onClickListenerJavaLangObjectNull = false;
                // onClickListener
                com.fenbevio.iskilibrary.ticketwallet.OnClickListener onClickListener = mOnClickListener;



                // The listener was read once into a local, so a setOnClickListener(null) that runs
                // between this check and the call cannot make the call hit null.
                onClickListenerJavaLangObjectNull = (onClickListener) != (null);
                if (onClickListenerJavaLangObjectNull) {

                    onClickListener.onClickParking(callbackArg_0);
                }
                break;
            }
            // Follows the same path as case 3, so the parking text and the parking image behave
            // alike.
            case 2: {
                // localize variables for thread safety
                // onClickListener != null
                boolean onClickListenerJavaLangObjectNull = false;
                // onClickListener
                com.fenbevio.iskilibrary.ticketwallet.OnClickListener onClickListener = mOnClickListener;



                onClickListenerJavaLangObjectNull = (onClickListener) != (null);
                if (onClickListenerJavaLangObjectNull) {

                    onClickListener.onClickParking(callbackArg_0);
                }
                break;
            }
        }
    }
    /**
     * sourceId and the new checked state are not passed on. The call goes out only when both
     * listener and ticket are set, and it carries the nested MibeFenTicket, which may be null.
     */
    public final void _internalCallbackOnCheckedChanged(int sourceId , android.widget.CompoundButton callbackArg_0, boolean callbackArg_1) {
        // localize variables for thread safety
        // onClickListener
        com.fenbevio.iskilibrary.ticketwallet.OnClickListener onClickListener = mOnClickListener;
        // onClickListener != null
        boolean onClickListenerJavaLangObjectNull = false;
        // ticket
        com.fenbevio.iskilibrary.ticketwallet.ListItemTicket ticket = mTicket;



        onClickListenerJavaLangObjectNull = (onClickListener) != (null);
        // If either value is null the toggle is dropped, although the switch itself still shows
        // its new checked state.
        if (onClickListenerJavaLangObjectNull && ticket != null) {



            onClickListener.onClickSetActive(callbackArg_0, ticket.getMibeFenTicket());
        }
    }
    /**
     * Starts with all bits set, so hasPendingBindings is true until the constructor's
     * invalidateAll sets the value to 0x4.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): onClickListener
        flag 1 (0x2L): ticket
        flag 2 (0x4L): invalidate all
        flag 3 (0x8L): ticket.parkingTicket == null
        flag 4 (0x10L): ticket.parkingTicket != null
    flag mapping end*/
}
