/*
 * Finds the views of fragment_ticket_list once and hands them to FragmentTicketListBinding. The
 * constructor maps view ids to array slots through sViewsWithIds, clears the root tag and marks
 * the binding dirty. The layout binds no variables or observed fields, so executeBindings only
 * resets the dirty flag.
 */
package fenbevio.saalbachhinterglemm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fenbevio.saalbachhinterglemm.R;

public class FragmentTicketListBindingImpl extends FragmentTicketListBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Slots 1 to 10 hold views found by id; slot 0 takes the root FrameLayout read as mboundView0.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.linearLayoutRoot, 1);
    sViewsWithIds.put(R.id.linearLayoutEdit, 2);
    sViewsWithIds.put(R.id.imageButtonEdit, 3);
    sViewsWithIds.put(R.id.recyclerView, 4);
    sViewsWithIds.put(R.id.textViewNoTickets, 5);
    sViewsWithIds.put(R.id.frameLayoutLoading, 6);
    sViewsWithIds.put(R.id.progressBar, 7);
    sViewsWithIds.put(R.id.imageView, 8);
    sViewsWithIds.put(R.id.frameLayoutError, 9);
    sViewsWithIds.put(R.id.textView, 10);
  }
  @NonNull
  private final android.widget.FrameLayout mboundView0;

  public FragmentTicketListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings walks the view tree and fills an 11-entry array; sIncludes is null, so no nested
    // binding is expected.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
  }
  private FragmentTicketListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are reordered to match the parent constructor, for example frameLayoutError comes from
    // slot 9 and textView from slot 10; 0 observed fields are declared.
    super(bindingComponent, root, 0
        , (android.widget.FrameLayout) bindings[9]
        , (android.widget.FrameLayout) bindings[6]
        , (android.widget.ImageButton) bindings[3]
        , (android.widget.ImageView) bindings[8]
        , (android.widget.LinearLayout) bindings[2]
        , (android.widget.LinearLayout) bindings[1]
        , (android.widget.ProgressBar) bindings[7]
        , (androidx.recyclerview.widget.RecyclerView) bindings[4]
        , (android.widget.TextView) bindings[10]
        , (android.widget.TextView) bindings[5]
        );
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    // The root's layout tag is cleared, then setRootTag records this binding on the root view.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Sets the one flag bit used here; requestRebind then schedules executeBindings, which
        // clears it.
        mDirtyFlags = 0x1L;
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
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Nothing is bound from variables, so the only work is clearing the flags that
    // hasPendingBindings reads.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
