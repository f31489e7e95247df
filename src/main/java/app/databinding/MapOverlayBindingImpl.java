/*
 * Binds the map overlay layout's two text fields and spinner to a TileLayerViewModel in both
 * directions. Model changes reach the binding through setViewModel or onFieldChange, which set
 * dirty bits under the object lock and ask for a rebind. executeBindings then takes and clears
 * those bits and pushes into the views only the values whose bits are set. User edits flow back
 * through the three InverseBindingListener fields, which write into whichever view model is
 * current; they are attached only on a full rebind, so the constructor has to end with
 * invalidateAll.
 */
package app.databinding;

import app.layer.TileLayerViewModel;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.AdapterViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.fragment.app.FragmentContainerView;

import com.miberen.mapapp.AppResourceIds;
import com.miberen.mapapp.BR;
import com.miberen.mapapp.R;
import com.miberen.mapapp.view.SegmentsSeekbar;
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Binding of the map_overlay layout (what the data-binding compiler would generate): the base URL,
 * URL suffix and tiling scheme are bound both ways to the view model's baseUrl, urlSuffix and
 * tilingSchemeIndex. Dirty bits: 1 whole model, 2 baseUrl, 4 urlSuffix, 8 tilingSchemeIndex,
 * 16 full rebind.
 */
public class MapOverlayBindingImpl extends MapOverlayBinding {
   /**
    * No included layouts; passed to mapBindings as null.
    */
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   /**
    * Maps each id of a view without expressions to its slot in the bindings array; filled by the
    * static block below.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private final LinearLayout mboundView0;
   /**
    * Pending dirty bits, read and written only under synchronized(this) so a change arriving
    * during executeBindings is kept for the next pass.
    */
   private long mDirtyFlags;
   /**
    * Runs on every text change in inputFirst and copies the text into baseUrl; with no view model
    * set, the edit is not stored anywhere.
    */
   private InverseBindingListener inputFirstandroidTextAttrChanged = new InverseBindingListener() {
      public void onChange() {
         String text = TextViewBindingAdapter.getTextString(inputFirst);
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setBaseUrl(text);
         }
      }
   };
   /**
    * Same as above for inputSecond and urlSuffix.
    */
   private InverseBindingListener inputSecondandroidTextAttrChanged = new InverseBindingListener() {
      public void onChange() {
         String text = TextViewBindingAdapter.getTextString(inputSecond);
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setUrlSuffix(text);
         }
      }
   };
   /**
    * Copies the spinner's selected position into tilingSchemeIndex whenever the selection changes.
    */
   private InverseBindingListener spinnerandroidSelectedItemPositionAttrChanged = new InverseBindingListener() {
      public void onChange() {
         int position = spinner.getSelectedItemPosition();
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setTilingSchemeIndex(position);
         }
      }
   };

   // Views that have ids but no binding expressions
   static {
      // Each put is (view id, slot); the slots 4 to 9 are the ones the private constructor casts
      // to the id-only views.
      sViewsWithIds.put(AppResourceIds.Ca, 4);
      sViewsWithIds.put(R.id.map_overlay_label, 5);
      sViewsWithIds.put(AppResourceIds.c5, 6);
      sViewsWithIds.put(AppResourceIds.b5, 7);
      sViewsWithIds.put(AppResourceIds.T3, 8);
      sViewsWithIds.put(AppResourceIds.b4, 9);
   }

   public MapOverlayBindingImpl(DataBindingComponent bindingComponent, View root) {
      // 10 is the slot count: the root, the three bound views and the six id-only views.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
   }

   private MapOverlayBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // Slots: 0 root, 1 inputFirst, 2 inputSecond, 3 spinner, 4 rootLayout, 5 label,
      // 6 seekbarIndicator, 7 seekbar, 8 cardContainer, 9 fragmentContainer.
      super(bindingComponent, root, 1, (TextInputEditText)bindings[1], (TextInputEditText)bindings[2], (CardView)bindings[8], (FragmentContainerView)bindings[9], (SegmentsSeekbar)bindings[7], (SegmentsSeekbarTouchIndicatorView)bindings[6], (Spinner)bindings[3], (TextView)bindings[5], (LinearLayout)bindings[4]);
      // Overwritten by invalidateAll at the end of this constructor, which leaves only the
      // full-rebind bit.
      this.mDirtyFlags = -1L;
      // mapBindings found the bound views by their binding tags; the tags are cleared once the
      // views sit in their slots.
      this.inputFirst.setTag((Object)null);
      this.inputSecond.setTag((Object)null);
      this.spinner.setTag((Object)null);
      this.mboundView0 = (LinearLayout)bindings[0];
      this.mboundView0.setTag((Object)null);
      this.setRootTag(root);
      // Schedules the first pass with bit 16, which fills all three views (null text and position
      // 0 while no model is set) and attaches the watchers.
      this.invalidateAll();
   }

   /**
    * Assigns rather than ORs, because bit 16 alone already selects every update in
    * executeBindings.
    */
   public void invalidateAll() {
      synchronized(this) {
         this.mDirtyFlags = 16L;
      }

      this.requestRebind();
   }

   /**
    * Stays true from any change until executeBindings clears the bits.
    */
   public boolean hasPendingBindings() {
      synchronized(this) {
         return this.mDirtyFlags != 0L;
      }
   }

   /**
    * Local field 0 is the view model observed through updateRegistration(0, ...) in setViewModel;
    * any other field id is ignored.
    */
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return localFieldId == 0 && this.onChangeViewModel((TileLayerViewModel)object, fieldId);
   }

   /**
    * Maps the changed property to its dirty bit; an unknown property returns false, so no rebind
    * follows. Example: a change notified as BR.urlSuffix sets bit 4 only.
    */
   private boolean onChangeViewModel(TileLayerViewModel viewModel, int fieldId) {
      long bit;
      if (fieldId == BR._all) {
         bit = 1L;
      } else if (fieldId == BR.baseUrl) {
         bit = 2L;
      } else if (fieldId == BR.urlSuffix) {
         bit = 4L;
      } else if (fieldId == BR.tilingSchemeIndex) {
         bit = 8L;
      } else {
         return false;
      }
      synchronized(this) {
         this.mDirtyFlags |= bit;
      }
      return true;
   }

   protected void executeBindings() {
      long dirtyFlags;
      synchronized(this) {
         // Snapshot and reset happen in one locked step, so bits set by later changes are not
         // lost.
         dirtyFlags = this.mDirtyFlags;
         this.mDirtyFlags = 0L;
      }

      TileLayerViewModel viewModel = this.mViewModel;
      // Mask 19 is 16, 2 and 1: baseUrl is read again on a full rebind, a new model or a baseUrl
      // change. With only bit 4 set, 4 & 19 is 0 and inputFirst is left alone.
      String viewModelBaseUrl = (dirtyFlags & 19L) != 0L && viewModel != null ? viewModel.getBaseUrl() : null;
      String viewModelUrlSuffix = (dirtyFlags & 21L) != 0L && viewModel != null ? viewModel.getUrlSuffix() : null;
      // With no view model the spinner is set to position 0.
      int viewModelTilingSchemeIndex = (dirtyFlags & 25L) != 0L && viewModel != null ? viewModel.getTilingSchemeIndex() : 0;

      if ((dirtyFlags & 19L) != 0L) {
         TextViewBindingAdapter.setText(this.inputFirst, viewModelBaseUrl);
      }

      if ((dirtyFlags & 21L) != 0L) {
         TextViewBindingAdapter.setText(this.inputSecond, viewModelUrlSuffix);
      }

      if ((dirtyFlags & 25L) != 0L) {
         AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, viewModelTilingSchemeIndex);
      }

      // Watchers and the item listener are attached only on a full rebind, not on each value
      // change.
      if ((16L & dirtyFlags) != 0L) {
         TextViewBindingAdapter.setTextWatcher(this.inputFirst, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, this.inputFirstandroidTextAttrChanged);
         TextViewBindingAdapter.setTextWatcher(this.inputSecond, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, this.inputSecondandroidTextAttrChanged);
         AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner, null, null, this.spinnerandroidSelectedItemPositionAttrChanged);
      }
   }

   /**
    * updateRegistration moves the observation from the old model to the new one; bit 1 makes all
    * three values be read again, and notifyPropertyChanged tells observers of this binding that
    * the variable changed.
    */
   public void setViewModel(TileLayerViewModel viewModel) {
      this.updateRegistration(0, viewModel);
      this.mViewModel = viewModel;
      synchronized(this) {
         this.mDirtyFlags |= 1L;
      }

      this.notifyPropertyChanged(BR.viewModel);
      super.requestRebind();
   }

   /**
    * Returns false for any variable id other than viewModel, so the caller learns it was not
    * bound.
    */
   public boolean setVariable(int variableId, Object variable) {
      if (BR.viewModel == variableId) {
         this.setViewModel((TileLayerViewModel)variable);
         return true;
      }
      return false;
   }
}
