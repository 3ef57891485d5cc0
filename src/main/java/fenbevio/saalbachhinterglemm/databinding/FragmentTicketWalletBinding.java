/*
 * Gives typed access to the views of the fragment_ticket_wallet layout, including a pager
 * indicator and the binding of a nested tutorial item layout. It also offers static ways to create
 * or attach that binding. Inflate overloads without a component use DataBindingUtil's default
 * component and forward to deprecated overloads that call ViewDataBinding.inflateInternal with
 * R.layout.fragment_ticket_wallet. bind wraps an existing view. A concrete subclass fills the
 * final fields through the protected constructor.
 */
package fenbevio.saalbachhinterglemm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevio.iskilibrary.databinding.ListItemTicketTutorialBinding;

import fenbevio.saalbachhinterglemm.R;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public abstract class FragmentTicketWalletBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout frameLayoutError;

  @NonNull
  public final FrameLayout frameLayoutLoading;

  @NonNull
  public final FrameLayout frameLayoutRefresh;

  @NonNull
  public final ImageButton imageButtonAdd;

  @NonNull
  public final ImageButton imageButtonMore;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ScrollingPagerIndicator indicator;

  @NonNull
  public final LinearLayout linearLayoutRoot;

  /**
   * Holds another binding, ListItemTicketTutorialBinding from the com.fenbevio.iskilibrary
   * package, rather than a view, so its own views are reached through this field.
   */
  @NonNull
  public final ListItemTicketTutorialBinding noTicketConfiguration;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView textView;

  /**
   * Takes eleven views and one nested binding in this order and stores each in its final field;
   * _localFieldCount goes to ViewDataBinding.
   */
  protected FragmentTicketWalletBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout frameLayoutError, FrameLayout frameLayoutLoading,
      FrameLayout frameLayoutRefresh, ImageButton imageButtonAdd, ImageButton imageButtonMore,
      ImageView imageView, ScrollingPagerIndicator indicator, LinearLayout linearLayoutRoot,
      ListItemTicketTutorialBinding noTicketConfiguration, ProgressBar progressBar,
      RecyclerView recyclerView, TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frameLayoutError = frameLayoutError;
    this.frameLayoutLoading = frameLayoutLoading;
    this.frameLayoutRefresh = frameLayoutRefresh;
    this.imageButtonAdd = imageButtonAdd;
    this.imageButtonMore = imageButtonMore;
    this.imageView = imageView;
    this.indicator = indicator;
    this.linearLayoutRoot = linearLayoutRoot;
    this.noTicketConfiguration = noTicketConfiguration;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.textView = textView;
  }

  @NonNull
  public static FragmentTicketWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component when none is given.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTicketWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot pass through to the inflater with this layout's id, so a true flag
    // adds the inflated layout to root.
    return ViewDataBinding.<FragmentTicketWalletBinding>inflateInternal(inflater, R.layout.fragment_ticket_wallet, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTicketWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTicketWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, leaving the root view unattached.
    return ViewDataBinding.<FragmentTicketWalletBinding>inflateInternal(inflater, R.layout.fragment_ticket_wallet, null, false, component);
  }

  public static FragmentTicketWalletBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTicketWalletBinding bind(@NonNull View view, @Nullable Object component) {
    // DataBinderMapperImpl returns a FragmentTicketWalletBindingImpl for this layout only when the
    // view's tag is layout/fragment_ticket_wallet_0, else it throws, which keeps this cast valid.
    return (FragmentTicketWalletBinding)bind(component, view, R.layout.fragment_ticket_wallet);
  }
}
