/*
 * Builds the binding object for a layout in this package and answers the reverse lookups the
 * data-binding library asks of a mapper. A layout resource id is first reduced to a local number
 * from 1 to 4 through INTERNAL_LAYOUT_ID_LOOKUP. The root view's tag is then checked against the
 * expected text before the matching binding class is created. InnerLayoutIdLookup goes the other
 * way, from tag to layout id, and InnerBrLookup turns a variable id from BR into its name.
 * collectDependencies names two further mappers.
 */
package fenbevio.saalbachhinterglemm;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fenbevio.saalbachhinterglemm.databinding.FragmentTicketListBindingImpl;
import fenbevio.saalbachhinterglemm.databinding.FragmentTicketWalletBindingImpl;
import fenbevio.saalbachhinterglemm.databinding.ListItemTicketBindingImpl;
import fenbevio.saalbachhinterglemm.databinding.ListItemTicketRowBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
   * mean a layout this mapper does not know.
   */
  private static final int LAYOUT_FRAGMENTTICKETLIST = 1;

  private static final int LAYOUT_FRAGMENTTICKETWALLET = 2;

  private static final int LAYOUT_LISTITEMTICKET = 3;

  private static final int LAYOUT_LISTITEMTICKETROW = 4;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(fenbevio.saalbachhinterglemm.R.layout.fragment_ticket_list, LAYOUT_FRAGMENTTICKETLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fenbevio.saalbachhinterglemm.R.layout.fragment_ticket_wallet, LAYOUT_FRAGMENTTICKETWALLET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fenbevio.saalbachhinterglemm.R.layout.list_item_ticket, LAYOUT_LISTITEMTICKET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fenbevio.saalbachhinterglemm.R.layout.list_item_ticket_row, LAYOUT_LISTITEMTICKETROW);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.list_item_ticket maps to 3, which selects the list_item_ticket case; any
    // other layout id yields 0 and falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A known layout must carry a tag on its root view; without one the call throws
      // RuntimeException instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTTICKETLIST: {
          // The tag must equal layout/fragment_ticket_list_0 exactly; equals is called on the
          // literal, so a tag that is not a String fails the test and reaches the
          // IllegalArgumentException.
          if ("layout/fragment_ticket_list_0".equals(tag)) {
            return new FragmentTicketListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_ticket_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTICKETWALLET: {
          if ("layout/fragment_ticket_wallet_0".equals(tag)) {
            return new FragmentTicketWalletBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_ticket_wallet is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMTICKET: {
          if ("layout/list_item_ticket_0".equals(tag)) {
            return new ListItemTicketBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_ticket is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMTICKETROW: {
          if ("layout/list_item_ticket_row_0".equals(tag)) {
            return new ListItemTicketRowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_ticket_row is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from INTERNAL_LAYOUT_ID_LOOKUP, telling the caller this
    // mapper has no binding for that layout.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array yields null before any lookup, so views[0] below is never read out of
    // bounds.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, and a known layout with no tag throws just as in the
      // single-view method.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // InnerLayoutIdLookup is keyed by the full tag text; for example layout/list_item_ticket_0
    // gives R.layout.list_item_ticket, and any unknown tag gives null, returned as 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids 0 to 63 come back as the names in InnerBrLookup; any other id is absent from the
    // SparseArray and returns null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A new list of two mappers is built on each call: the base adapters mapper and the mapper
    // from the com.fenbevio.iskilibrary package.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.fenbevio.iskilibrary.DataBinderMapperImpl());
    return result;
  }

  /**
   * Kept in a nested class so the 64-entry table is filled only when convertBrIdToString first
   * touches sKeys, not when DataBinderMapperImpl itself loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(64);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "backgroundColor");
      sKeys.put(2, "button");
      sKeys.put(3, "cameraViewModel");
      sKeys.put(4, "chip");
      sKeys.put(5, "color");
      sKeys.put(6, "configurationViewModel");
      sKeys.put(7, "containerHeight");
      sKeys.put(8, "count");
      sKeys.put(9, "customViewModel");
      sKeys.put(10, "customViewModelListener");
      sKeys.put(11, "defaultColor");
      sKeys.put(12, "defaultHeight");
      sKeys.put(13, "defaultSize");
      sKeys.put(14, "defaultWidth");
      sKeys.put(15, "deleteButtonVisibility");
      sKeys.put(16, "dispatch");
      sKeys.put(17, "ignoreVisibility");
      sKeys.put(18, "image");
      sKeys.put(19, "item");
      sKeys.put(20, "itemHeight");
      sKeys.put(21, "label");
      sKeys.put(22, "labelScreenTitle");
      sKeys.put(23, "licenceAgreement");
      sKeys.put(24, "lines");
      sKeys.put(25, "menuSection");
      sKeys.put(26, "navigationBarItemLeft");
      sKeys.put(27, "navigationBarItemRight0");
      sKeys.put(28, "navigationBarItemRight1");
      sKeys.put(29, "navigationBarItemRight2");
      sKeys.put(30, "navigationBarItemRight3");
      sKeys.put(31, "navigationDispatch");
      sKeys.put(32, "onClickListener");
      sKeys.put(33, "onClickListenerRow");
      sKeys.put(34, "p2pOnClickListener");
      sKeys.put(35, "parentAspectRatio");
      sKeys.put(36, "pin");
      sKeys.put(37, "play");
      sKeys.put(38, "position");
      sKeys.put(39, "resourceId");
      sKeys.put(40, "scrollCollection");
      sKeys.put(41, "selector");
      sKeys.put(42, "size");
      sKeys.put(43, "subtitle");
      sKeys.put(44, "subtitleBackgroundColor");
      sKeys.put(45, "subtitleColor");
      sKeys.put(46, "subtitleSize");
      sKeys.put(47, "subtitleStyle");
      sKeys.put(48, "subtitleTypeface");
      sKeys.put(49, "tabWidth");
      sKeys.put(50, "tabsViewModel");
      sKeys.put(51, "ticket");
      sKeys.put(52, "title");
      sKeys.put(53, "titleBackgroundColor");
      sKeys.put(54, "titleColor");
      sKeys.put(55, "titleSize");
      sKeys.put(56, "titleStyle");
      sKeys.put(57, "titleTypeface");
      sKeys.put(58, "trackingImage");
      sKeys.put(59, "url");
      sKeys.put(60, "videoUrl");
      sKeys.put(61, "viewIsStyledInCode");
      sKeys.put(62, "visibility");
      sKeys.put(63, "webViewModel");
    }
  }

  /**
   * Reverse of INTERNAL_LAYOUT_ID_LOOKUP keyed by tag text, also loaded on first use by
   * getLayoutId; its four tags are the same literals getDataBinder compares against.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/fragment_ticket_list_0", fenbevio.saalbachhinterglemm.R.layout.fragment_ticket_list);
      sKeys.put("layout/fragment_ticket_wallet_0", fenbevio.saalbachhinterglemm.R.layout.fragment_ticket_wallet);
      sKeys.put("layout/list_item_ticket_0", fenbevio.saalbachhinterglemm.R.layout.list_item_ticket);
      sKeys.put("layout/list_item_ticket_row_0", fenbevio.saalbachhinterglemm.R.layout.list_item_ticket_row);
    }
  }
}
