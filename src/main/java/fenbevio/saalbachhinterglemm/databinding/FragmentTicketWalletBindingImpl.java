/*
 * Binds the ticket wallet fragment layout, whose only bound element is the included
 * list_item_ticket_tutorial layout held in noTicketConfiguration. The constructor maps the view
 * tree into a 13-slot array, hands the typed views to the base class, clears the tags on the two
 * bound containers and marks everything dirty. Dirty state lives in mDirtyFlags, guarded by this
 * object's monitor. invalidateAll, hasPendingBindings and setLifecycleOwner also forward to the
 * included binding. executeBindings only clears the flags and runs the included binding's pending
 * work, because the layout has no variables of its own.
 */
package fenbevio.saalbachhinterglemm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fenbevio.saalbachhinterglemm.BR;

public class FragmentTicketWalletBindingImpl extends FragmentTicketWalletBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The 13 slots cover indexes 0-12. Slot 1, the LinearLayout, contains the included
        // tutorial layout, whose root lands in slot 2; that layout's id comes from the library
        // module's R class.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(13);
        sIncludes.setIncludes(1, 
            new String[] {"list_item_ticket_tutorial"},
            new int[] {2},
            new int[] {com.fenbevio.iskilibrary.R.layout.list_item_ticket_tutorial});
        // Views that have an id but no binding expression get slots 3-12. mapBindings uses this
        // table to put each such view at its index, and the private constructor reads them back
        // from there.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.frameLayoutRefresh, 3);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.imageButtonAdd, 4);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.imageButtonMore, 5);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.recyclerView, 6);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.indicator, 7);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.frameLayoutLoading, 8);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.progressBar, 9);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.imageView, 10);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.frameLayoutError, 11);
        sViewsWithIds.put(fenbevio.saalbachhinterglemm.R.id.textView, 12);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public FragmentTicketWalletBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once and returns an array of 13 entries, indexed as
        // sIncludes and sViewsWithIds define.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentTicketWalletBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count: one observed field, id 0, which onFieldChange maps to
        // the included binding. The arguments follow the base constructor's parameter order, not
        // the slot order, so slot 11 comes first.
        super(bindingComponent, root, 1
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.FrameLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.ImageButton) bindings[5]
            , (android.widget.ImageView) bindings[10]
            , (ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator) bindings[7]
            , (android.widget.LinearLayout) bindings[1]
            , (com.fenbevio.iskilibrary.databinding.ListItemTicketTutorialBinding) bindings[2]
            , (android.widget.ProgressBar) bindings[9]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.widget.TextView) bindings[12]
            );
        // mapBindings finds bound views by their tags; once they are mapped, the tags are cleared
        // so these views carry no leftover binding tags.
        this.linearLayoutRoot.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Links the included binding to this one, so a rebind request on it is routed through this
        // binding.
        setContainedBinding(this.noTicketConfiguration);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs: 0x2 is flag 1, invalidate all, and it subsumes any
                // pending 0x1.
                mDirtyFlags = 0x2L;
        }
        noTicketConfiguration.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The binding's own flags are checked first, under the lock. The included binding is
            // asked only when none are set, so work pending there alone still counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (noTicketConfiguration.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // This layout declares no variables, so nothing is stored, and the call reports true for
        // any id.
        return true;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding gets the same owner, so it observes under the same lifecycle as the
        // parent.
        noTicketConfiguration.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the included tutorial binding; any other id falls through and
                // returns false.
                return onChangeNoTicketConfiguration((com.fenbevio.iskilibrary.databinding.ListItemTicketTutorialBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeNoTicketConfiguration(com.fenbevio.iskilibrary.databinding.ListItemTicketTutorialBinding NoTicketConfiguration, int fieldId) {
        switch (fieldId) {
            // any property of the included binding changed
            case BR._all: {
                synchronized(this) {
                        // Only BR._all, meaning a whole-object change, marks flag 0 and returns
                        // true; specific property ids return false and request no rebind.
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared before the work, so a change that arrives during binding sets them
            // again and triggers another pass.
            mDirtyFlags = 0;
        }
        executeBindingsOn(noTicketConfiguration);
    }
    /**
     * Starts with all bits set, so the binding counts as pending even before the constructor's
     * invalidateAll replaces the value with 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): noTicketConfiguration
        flag 1 (0x2L): invalidate all
    flag mapping end*/
}
