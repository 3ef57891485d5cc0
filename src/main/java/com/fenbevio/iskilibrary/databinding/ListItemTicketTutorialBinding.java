/*
 * Abstract binding for list_item_ticket_tutorial: it holds the layout's views found by id and the
 * bound item, and its static inflate and bind methods create the concrete
 * ListItemTicketTutorialBindingImpl through the data-binding mapper. Callers set the item with
 * setItem, which the subclass implements by storing mItem and scheduling a rebind.
 */
package com.fenbevio.iskilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.tickettutorial.ItemTicketTutorial;

/**
 * Base binding for list_item_ticket_tutorial. It binds an ItemTicketTutorial, whose title and
 * text the layout shows.
 */
public abstract class ListItemTicketTutorialBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout frameLayoutCheck;

  @NonNull
  public final TextView textViewText;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Written only by the subclass's setItem; getItem returns it without reading the views.
   */
  @Bindable
  protected ItemTicketTutorial mItem;

  /**
   * The subclass passes 0 as _localFieldCount because it observes no fields of the item.
   */
  protected ListItemTicketTutorialBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout frameLayoutCheck, TextView textViewText, TextView textViewTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frameLayoutCheck = frameLayoutCheck;
    this.textViewText = textViewText;
    this.textViewTitle = textViewTitle;
  }

  public abstract void setItem(@Nullable ItemTicketTutorial item);

  @Nullable
  public ItemTicketTutorial getItem() {
    return mItem;
  }

  @NonNull
  public static ListItemTicketTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component set on DataBindingUtil, which is null when none was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListItemTicketTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and asks the mapper for its binding, so the root must
    // carry the tag DataBinderMapperImpl expects.
    return ViewDataBinding.<ListItemTicketTutorialBinding>inflateInternal(inflater, R.layout.list_item_ticket_tutorial, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemTicketTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListItemTicketTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the root's layout_ attributes are not turned into layout params; the caller
    // sets them when it attaches the view.
    return ViewDataBinding.<ListItemTicketTutorialBinding>inflateInternal(inflater, R.layout.list_item_ticket_tutorial, null, false, component);
  }

  /**
   * The view must be the root of list_item_ticket_tutorial tagged
   * "layout/list_item_ticket_tutorial_0", or DataBinderMapperImpl throws.
   */
  public static ListItemTicketTutorialBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListItemTicketTutorialBinding bind(@NonNull View view, @Nullable Object component) {
    // Passes through DataBinderMapperImpl.getDataBinder; the cast holds because that mapper only
    // returns ListItemTicketTutorialBindingImpl for this layout id.
    return (ListItemTicketTutorialBinding)bind(component, view, R.layout.list_item_ticket_tutorial);
  }
}
