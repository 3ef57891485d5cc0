/*
 * Binds one ticket row card: two text views show the ticket's product name and psnr, and an image
 * view takes its visibility from an ObservableInt and its clicks go to a row listener. Each setter
 * stores its value, sets a bit in mDirtyFlags and requests a rebind. executeBindings takes the
 * bits and updates only the views whose inputs changed. The ObservableInt is also observed, so its
 * later changes come back through onFieldChange and set the same bit. A click on the image view
 * passes through OnClickListener to _internalCallbackOnClick, which hands the current ticket to
 * the row listener.
 */
package fenbevio.saalbachhinterglemm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.fenbevio.iskilibrary.ticketwallet.OnClickListenerRow;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import fenbevio.saalbachhinterglemm.BR;
import fenbevio.saalbachhinterglemm.R;
import fenbevio.saalbachhinterglemm.generated.callback.OnClickListener;

public class ListItemTicketRowBindingImpl extends ListItemTicketRowBinding implements OnClickListener.Listener{

    /**
     * Null because this layout includes no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Places views that have ids but no binding expression at fixed slots in the bindings array:
     * imageViewIcon at 4 and textViewValidTo at 5.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imageViewIcon, 4);
        sViewsWithIds.put(R.id.textViewValidTo, 5);
    }
    // views
    @NonNull
    private final CardView mboundView0;
    @NonNull
    private final ImageView mboundView3;
    @Nullable
    private final View.OnClickListener mCallback13;
    /**
     * Bits: 0x1 visibility, 0x2 row listener, 0x4 ticket, 0x8 full rebind; it starts at -1 so
     * every bit reads dirty until the constructor's invalidateAll sets 0x8.
     */
    private long mDirtyFlags = -1L;

    public ListItemTicketRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a six-slot array from the root view; the private constructor reads its
        // views from those slots.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ListItemTicketRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable field slots; the only one, slot 0, holds the
        // delete-button ObservableInt.
        super(bindingComponent, root, 1
            , (ImageView) bindings[4]
            , (TextView) bindings[1]
            , (TextView) bindings[2]
            , (TextView) bindings[5]
            );
        this.mboundView0 = (CardView) bindings[0];
        // mapBindings has already found these views, so their tags are cleared.
        this.mboundView0.setTag(null);
        this.mboundView3 = (ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.textViewProductName.setTag(null);
        this.textViewPsnr.setTag(null);
        setRootTag(root);
        // listeners
        mCallback13 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Every mask in executeBindings includes 0x8, so this one bit refreshes every
                // view.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Unknown ids return false, telling the caller this layout has no such variable.
        boolean variableSet = true;
        if (BR.onClickListenerRow == variableId) {
            setOnClickListenerRow((OnClickListenerRow) variable);
        }
        else if (BR.ticket == variableId) {
            setTicket((MibeFenTicket) variable);
        }
        else if (BR.deleteButtonVisibility == variableId) {
            setDeleteButtonVisibility((ObservableInt) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setOnClickListenerRow(@Nullable OnClickListenerRow OnClickListenerRow) {
        this.mOnClickListenerRow = OnClickListenerRow;
        synchronized(this) {
            // No branch in executeBindings checks 0x2 alone, because the click handler reads
            // mOnClickListenerRow when the click happens.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.onClickListenerRow);
        super.requestRebind();
    }
    @Override
    public void setTicket(@Nullable MibeFenTicket Ticket) {
        this.mTicket = Ticket;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.ticket);
        super.requestRebind();
    }
    @Override
    public void setDeleteButtonVisibility(@Nullable ObservableInt DeleteButtonVisibility) {
        // Moves slot 0 from the previous ObservableInt to the new one, so later set() calls reach
        // onFieldChange.
        updateRegistration(0, DeleteButtonVisibility);
        this.mDeleteButtonVisibility = DeleteButtonVisibility;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.deleteButtonVisibility);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registered field, so any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeDeleteButtonVisibility((ObservableInt) object, fieldId);
        }
        return false;
    }
    private boolean onChangeDeleteButtonVisibility(ObservableInt DeleteButtonVisibility, int fieldId) {
        // Only BR._all, a change to the whole value, marks the visibility dirty.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing the bits under the lock keeps a setter that runs during binding
            // from losing its bit; that bit triggers another pass instead.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String ticketPsnr = null;
        OnClickListenerRow onClickListenerRow = mOnClickListenerRow;
        MibeFenTicket ticket = mTicket;
        String ticketProductName = null;
        int deleteButtonVisibilityGet = 0;
        ObservableInt deleteButtonVisibility = mDeleteButtonVisibility;

        // 0xc matches the ticket bit or a full rebind. After setTicket the flags are 0x4: 0x4 &
        // 0xc is nonzero, so both texts refresh, while 0x4 & 0x9 is zero, so visibility is
        // skipped. A null ticket writes null to both texts.
        if ((dirtyFlags & 0xcL) != 0) {
                if (ticket != null) {
                    // read ticket.psnr
                    ticketPsnr = ticket.getPsnr();
                    // read ticket.productName
                    ticketProductName = ticket.getProductName();
                }
        }
        if ((dirtyFlags & 0x9L) != 0) {
                // A null ObservableInt leaves the value at 0, which is View.VISIBLE.
                if (deleteButtonVisibility != null) {
                    // read deleteButtonVisibility.get()
                    deleteButtonVisibilityGet = deleteButtonVisibility.get();
                }
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // mCallback13 never changes, so it is attached only on a full rebind.
            this.mboundView3.setOnClickListener(mCallback13);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            this.mboundView3.setVisibility(deleteButtonVisibilityGet);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            TextViewBindingAdapter.setText(this.textViewProductName, ticketProductName);
            TextViewBindingAdapter.setText(this.textViewPsnr, ticketPsnr);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View view) {
        // localize variables for thread safety
        // onClickListenerRow
        OnClickListenerRow onClickListenerRow = mOnClickListenerRow;
        // ticket
        MibeFenTicket ticket = mTicket;

        // Without a listener the click does nothing; the ticket is passed even when it is null.
        if (onClickListenerRow != null) {
            onClickListenerRow.onClick(ticket);
        }
    }
}
