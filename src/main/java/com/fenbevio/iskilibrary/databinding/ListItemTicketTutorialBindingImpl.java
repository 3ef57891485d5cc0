/*
 * Concrete binding that copies an ItemTicketTutorial's title and text into the two text views.
 * setItem and invalidateAll set dirty bits under the object's lock and request a rebind;
 * executeBindings later takes and clears those bits and writes the texts, so a change that arrives
 * while bindings run leads to another pass.
 */
package com.fenbevio.iskilibrary.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.tickettutorial.ItemTicketTutorial;

import fenbevio.saalbachhinterglemm.BR;

/**
 * Binds the tutorial's title and text. Slots: 0 the root, 1 the title, 2 the text (both bound),
 * 3 frameLayoutCheck (id only). Dirty bits: 0x1 item, 0x2 invalidate all.
 */
public class ListItemTicketTutorialBindingImpl extends ListItemTicketTutorialBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only frameLayoutCheck is found by id; mapBindings stores it at index 3, which is why the
        // array has 4 slots.
        sViewsWithIds.put(R.id.frameLayoutCheck, 3);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ListItemTicketTutorialBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListItemTicketTutorialBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tags mapBindings used to find these views; the root then gets the binding's
        // own tag from setRootTag.
        this.mboundView0.setTag(null);
        this.textViewText.setTag(null);
        this.textViewTitle.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings writes the texts even if setItem is
        // never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, replacing the all-ones start value of mDirtyFlags with
                // just the invalidate bit.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other variable id returns false, so the caller knows this layout has no such
        // variable.
        if (BR.item == variableId) {
            setItem((ItemTicketTutorial) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable ItemTicketTutorial Item) {
        this.mItem = Item;
        synchronized(this) {
            // ORed in, so a pending invalidate stays: after the constructor, setItem leaves 0x2 |
            // 0x1 = 0x3 until the next executeBindings.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags in one locked step means a setItem arriving during this
            // pass sets fresh bits and schedules its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String itemTitle = null;
        String itemText = null;
        ItemTicketTutorial item = mItem;

        // A null item leaves both texts null, which clears them.
        if ((dirtyFlags & 0x3L) != 0) {
                if (item != null) {
                    // read item.title
                    itemTitle = item.getTitle();
                    // read item.text
                    itemText = item.getText();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.textViewText, itemText);
            TextViewBindingAdapter.setText(this.textViewTitle, itemTitle);
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): invalidate all
    flag mapping end*/
}
