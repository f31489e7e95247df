/*
 * Declares the views of the map_overlay layout and the view model slot, and inflates that layout
 * into its binding. The views are two text inputs, a card, a fragment container, a segmented seek
 * bar with its touch indicator, a spinner, a label and the root layout. A subclass must implement
 * setViewModel and fill mViewModel, which getViewModel returns as is.
 */
package app.databinding;

import app.layer.TileLayerViewModel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.miberen.mapapp.ResourceIds;
import com.miberen.mapapp.view.SegmentsSeekbar;
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView;
import com.google.android.material.textfield.TextInputEditText;

public abstract class MapOverlayBinding extends ViewDataBinding {
   public final CardView cardContainer;
   public final FragmentContainerView fragmentContainer;
   public final TextInputEditText inputFirst;
   public final TextInputEditText inputSecond;
   public final TextView label;
   public final LinearLayout rootLayout;
   public final SegmentsSeekbar seekbar;
   public final SegmentsSeekbarTouchIndicatorView seekbarIndicator;
   public final Spinner spinner;
   protected TileLayerViewModel mViewModel;

   /**
    * Arguments are stored without checks. The subclass decides which bindings slot feeds each
    * view, and rootLayout is exposed publicly here.
    */
   protected MapOverlayBinding(Object _bindingComponent, View _root, int _localFieldCount, TextInputEditText inputFirst, TextInputEditText inputSecond, CardView cardContainer, FragmentContainerView fragmentContainer, SegmentsSeekbar seekbar, SegmentsSeekbarTouchIndicatorView seekbarIndicator, Spinner spinner, TextView label, LinearLayout rootLayout) {
      super(_bindingComponent, _root, _localFieldCount);
      this.inputFirst = inputFirst;
      this.inputSecond = inputSecond;
      this.cardContainer = cardContainer;
      this.fragmentContainer = fragmentContainer;
      this.seekbar = seekbar;
      this.seekbarIndicator = seekbarIndicator;
      this.spinner = spinner;
      this.label = label;
      this.rootLayout = rootLayout;
   }

   public static MapOverlayBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
      // Inflates with the default DataBindingComponent held by DataBindingUtil.
      return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
   }

   public static MapOverlayBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
      // The returned binding is cast to MapOverlayBinding, so the map_overlay layout must map to a
      // subclass of it.
      return (MapOverlayBinding)ViewDataBinding.inflateInternal(inflater, ResourceIds.map_overlay, root, attachToRoot, component);
   }

   /**
    * Abstract, so each subclass decides how the view model is stored and observed.
    */
   public abstract void setViewModel(TileLayerViewModel viewModel);

   public TileLayerViewModel getViewModel() {
      return mViewModel;
   }
}
