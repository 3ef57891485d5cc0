/*
 * Declares the typed view fields and the two bindable variables, ticket and onClickListener, of
 * the list_item_ticket layout, along with static methods that inflate or bind that layout.
 * Inflating goes through ViewDataBinding.inflateInternal with this layout's resource id, and
 * binding goes through the layout id; both return the concrete binding class mapped to the layout.
 * The setters are abstract; ListItemTicketBindingImpl implements them by storing the value,
 * setting a dirty bit and requesting a rebind. The views are passed in once by the subclass
 * constructor and are never reassigned.
 */
package fenbevio.saalbachhinterglemm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenbevio.iskilibrary.ticketwallet.ListItemTicket;
import com.fenbevio.iskilibrary.ticketwallet.OnClickListener;

/**
 * Every view below must be supplied through the constructor. Because the fields are final, adding
 * a view to the layout means adding a constructor argument in both this class and its subclass.
 */
public abstract class ListItemTicketBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout frameLayoutParkingTicketQR;

  @NonNull
  public final ImageView imageViewIcon;

  @NonNull
  public final ImageView imageViewParkingTicketButton;

  @NonNull
  public final ImageView imageViewQrCode;

  @NonNull
  public final SwitchCompat switchTicketState;

  @NonNull
  public final TextView textViewParkingTicket;

  @NonNull
  public final TextView textViewPassages;

  @NonNull
  public final TextView textViewPassagesHeading;

  @NonNull
  public final TextView textViewProductName;

  @NonNull
  public final TextView textViewTicketState;

  @NonNull
  public final TextView textViewTicketTransferInfo;

  @NonNull
  public final TextView textViewValidAreaName;

  @NonNull
  public final TextView textViewValidFrom;

  @NonNull
  public final TextView textViewValidFromHeading;

  @NonNull
  public final TextView textViewValidTo;

  @NonNull
  public final TextView textViewValidToHeading;

  /**
   * getTicket and the subclass read this field during binding. It is written only through the
   * abstract setter, so each change is announced and the views refresh.
   */
  @Bindable
  protected ListItemTicket mTicket;

  /**
   * Follows the same pattern as mTicket. In the subclass it receives the parking clicks and the
   * switch toggles.
   */
  @Bindable
  protected OnClickListener mOnClickListener;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks.
   * ListItemTicketBindingImpl passes 0 because neither variable is watched for inner changes.
   */
  protected ListItemTicketBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout frameLayoutParkingTicketQR, ImageView imageViewIcon,
      ImageView imageViewParkingTicketButton, ImageView imageViewQrCode,
      SwitchCompat switchTicketState, TextView textViewParkingTicket, TextView textViewPassages,
      TextView textViewPassagesHeading, TextView textViewProductName, TextView textViewTicketState,
      TextView textViewTicketTransferInfo, TextView textViewValidAreaName,
      TextView textViewValidFrom, TextView textViewValidFromHeading, TextView textViewValidTo,
      TextView textViewValidToHeading) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frameLayoutParkingTicketQR = frameLayoutParkingTicketQR;
    this.imageViewIcon = imageViewIcon;
    this.imageViewParkingTicketButton = imageViewParkingTicketButton;
    this.imageViewQrCode = imageViewQrCode;
    this.switchTicketState = switchTicketState;
    this.textViewParkingTicket = textViewParkingTicket;
    this.textViewPassages = textViewPassages;
    this.textViewPassagesHeading = textViewPassagesHeading;
    this.textViewProductName = textViewProductName;
    this.textViewTicketState = textViewTicketState;
    this.textViewTicketTransferInfo = textViewTicketTransferInfo;
    this.textViewValidAreaName = textViewValidAreaName;
    this.textViewValidFrom = textViewValidFrom;
    this.textViewValidFromHeading = textViewValidFromHeading;
    this.textViewValidTo = textViewValidTo;
    this.textViewValidToHeading = textViewValidToHeading;
  }

  /**
   * Implementations store the ticket and schedule a rebind. Null is allowed: it binds the
   * ticket-derived texts as null and hides the parking row.
   */
  public abstract void setTicket(@Nullable ListItemTicket ticket);

  @Nullable
  public ListItemTicket getTicket() {
    return mTicket;
  }

  public abstract void setOnClickListener(@Nullable OnClickListener onClickListener);

  @Nullable
  public OnClickListener getOnClickListener() {
    return mOnClickListener;
  }

  /**
   * Uses the default binding component set through DataBindingUtil, which may be null.
   */
  @NonNull
  public static ListItemTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The component argument lets a caller supply its own binding adapter instances. The layout id
   * makes inflateInternal return this layout's binding class.
   */
  @NonNull
  @Deprecated
  public static ListItemTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListItemTicketBinding>inflateInternal(inflater, fenbevio.saalbachhinterglemm.R.layout.list_item_ticket, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemTicketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListItemTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false, the root is created without layout params from a parent and is
    // not attached to anything.
    return ViewDataBinding.<ListItemTicketBinding>inflateInternal(inflater, fenbevio.saalbachhinterglemm.R.layout.list_item_ticket, null, false, component);
  }

  /**
   * The view must come from list_item_ticket, because the layout id passed below selects the
   * binding class.
   */
  public static ListItemTicketBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListItemTicketBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is checked at run time. It holds because this layout id maps to a subclass of this
    // class.
    return (ListItemTicketBinding)bind(component, view, fenbevio.saalbachhinterglemm.R.layout.list_item_ticket);
  }
}
