/*
 * Resolves data-binding requests for the single layout list_item_ticket_tutorial: getDataBinder
 * turns a layout id into a local id, checks the root view's tag and builds
 * ListItemTicketTutorialBindingImpl, while getLayoutId maps the tag back to the layout id. Layouts
 * it does not know yield null or 0, so other mappers, such as the one collectDependencies adds,
 * can answer.
 */
package com.fenbevio.iskilibrary;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenbevio.iskilibrary.databinding.ListItemTicketTutorialBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The library's mapper: turns list_item_ticket_tutorial into its binding. The root view's tag has
 * the form "layout/<name>_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means the
   * layout does not belong to this mapper.
   */
  private static final int LAYOUT_LISTITEMTICKETTUTORIAL = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenbevio.iskilibrary.R.layout.list_item_ticket_tutorial, LAYOUT_LISTITEMTICKETTUTORIAL);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Example: a layout id absent from the lookup gives 0, skips the tag check and falls through
    // to null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_LISTITEMTICKETTUTORIAL: {
          if ("layout/list_item_ticket_tutorial_0".equals(tag)) {
            return new ListItemTicketTutorialBindingImpl(component, view);
          }
          // Throwing here rather than returning null stops a view whose tag does not match this
          // layout from being bound silently.
          throw new IllegalArgumentException("The tag for list_item_ticket_tutorial is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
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
    // The reverse of the tag check in getDataBinder: the tag gives the layout id, and an unknown
    // tag gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Null for any id missing from InnerBrLookup.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Lets the layouts and variables of the base adapters library resolve through that library's
    // own mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * The library's variables, with the numbers the app's BR gives them.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(19, "item");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/list_item_ticket_tutorial_0", com.fenbevio.iskilibrary.R.layout.list_item_ticket_tutorial);
    }
  }
}
