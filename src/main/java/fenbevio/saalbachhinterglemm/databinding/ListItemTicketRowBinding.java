/*
 * Declares the typed views and the three bindable variables of the list_item_ticket_row layout,
 * with static inflate and bind methods that defer to ViewDataBinding.inflateInternal and this
 * layout's id. The views are handed in once by a subclass constructor; the setters are abstract,
 * and each getter returns its stored field. Unlike the other bindings here, one variable is an
 * ObservableInt, so its value can change while the same object stays bound.
 */
package fenbevio.saalbachhinterglemm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.fenbevio.iskilibrary.ticketwallet.OnClickListenerRow;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

/**
 * Base binding for list_item_ticket_row. It binds a MibeFenTicket, an observable delete-button
 * visibility and a row click listener.
 */
public abstract class ListItemTicketRowBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imageViewIcon;

  @NonNull
  public final TextView textViewProductName;

  @NonNull
  public final TextView textViewPsnr;

  @NonNull
  public final TextView textViewValidTo;

  /**
   * Holds the MibeFenTicket directly, not the ListItemTicket wrapper that list_item_ticket binds.
   */
  @Bindable
  protected MibeFenTicket mTicket;

  /**
   * As an ObservableInt, it can carry value changes made after binding without a new setter call.
   * The setter also accepts null.
   */
  @Bindable
  protected ObservableInt mDeleteButtonVisibility;

  /**
   * Holds the handler for row clicks. It is written only through the abstract setter.
   */
  @Bindable
  protected OnClickListenerRow mOnClickListenerRow;

  /**
   * _localFieldCount tells the base class how many observable fields the subclass will register.
   */
  protected ListItemTicketRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imageViewIcon, TextView textViewProductName, TextView textViewPsnr,
      TextView textViewValidTo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageViewIcon = imageViewIcon;
    this.textViewProductName = textViewProductName;
    this.textViewPsnr = textViewPsnr;
    this.textViewValidTo = textViewValidTo;
  }

  public abstract void setTicket(@Nullable MibeFenTicket ticket);

  @Nullable
  public MibeFenTicket getTicket() {
    return mTicket;
  }

  /**
   * Implementations receive the holder object itself. Changing its value keeps the same object,
   * while passing a new holder replaces it.
   */
  public abstract void setDeleteButtonVisibility(@Nullable ObservableInt deleteButtonVisibility);

  @Nullable
  public ObservableInt getDeleteButtonVisibility() {
    return mDeleteButtonVisibility;
  }

  public abstract void setOnClickListenerRow(@Nullable OnClickListenerRow onClickListenerRow);

  @Nullable
  public OnClickListenerRow getOnClickListenerRow() {
    return mOnClickListenerRow;
  }

  /**
   * Inflates list_item_ticket_row with the default binding component.
   */
  @NonNull
  public static ListItemTicketRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListItemTicketRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListItemTicketRowBinding>inflateInternal(inflater, fenbevio.saalbachhinterglemm.R.layout.list_item_ticket_row, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemTicketRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListItemTicketRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false, the root is created unattached and without parent layout
    // params.
    return ViewDataBinding.<ListItemTicketRowBinding>inflateInternal(inflater, fenbevio.saalbachhinterglemm.R.layout.list_item_ticket_row, null, false, component);
  }

  public static ListItemTicketRowBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListItemTicketRowBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must come from list_item_ticket_row. The cast relies on that layout id mapping to a
    // subclass of this class.
    return (ListItemTicketRowBinding)bind(component, view, fenbevio.saalbachhinterglemm.R.layout.list_item_ticket_row);
  }
}
