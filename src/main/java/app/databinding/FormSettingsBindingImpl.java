/*
 * Binds the settings form to a TileLayerViewModel in both directions, including the terms-of-use
 * text shown on the third check box. Property changes reported by the observed view model are
 * recorded as bits in mDirtyFlags. The next executeBindings consumes those bits and updates only
 * the views they cover. User edits go the other way, through the InverseBindingListener fields
 * into the matching setters. Without a view model, the views receive false, 0 or null, and user
 * edits go nowhere.
 */
package app.databinding;

import app.layer.TileLayerViewModel;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.AdapterViewBindingAdapter;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.miberen.mapapp.AppResourceIds;
import com.miberen.mapapp.BR;
import com.google.android.material.textfield.TextInputEditText;

public class FormSettingsBindingImpl extends FormSettingsBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private final LinearLayout rootLayout;
   /**
    * Writes the new check state into setCachable when a view model is attached; with none, the
    * change is dropped.
    */
   private InverseBindingListener checkBoxOneandroidCheckedAttrChanged = new InverseBindingListener() {
      public void onChange() {
         boolean checked = checkBoxOne.isChecked();
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setCachable(checked);
         }

      }
   };
   private InverseBindingListener checkBoxThreeandroidCheckedAttrChanged = new InverseBindingListener() {
      public void onChange() {
         boolean checked = checkBoxThree.isChecked();
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setTermsRequired(checked);
         }

      }
   };
   private InverseBindingListener checkBoxTwoandroidCheckedAttrChanged = new InverseBindingListener() {
      public void onChange() {
         boolean checked = checkBoxTwo.isChecked();
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setOverlay(checked);
         }

      }
   };
   /**
    * Pending-update bits: 1 view model replaced or every property changed, 2 name, 4 cachable, 8
    * localCacheName, 16 imgExtIndex, 32 overlay, 64 termsRequired, 128 termsOfUseText, 256
    * visibility, 512 full rebind including listener setup.
    */
   private long mDirtyFlags;
   /**
    * Pushes the spinner's selected position, not its item, into setImgExtIndex.
    */
   private InverseBindingListener spinnerChoiceandroidSelectedItemPositionAttrChanged = new InverseBindingListener() {
      public void onChange() {
         int selectedItemPosition = spinnerChoice.getSelectedItemPosition();
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setImgExtIndex(selectedItemPosition);
         }

      }
   };
   /**
    * getTextString turns the edited text into a String before setName receives it.
    */
   private InverseBindingListener inputFirstandroidTextAttrChanged = new InverseBindingListener() {
      public void onChange() {
         String inputFirstText = TextViewBindingAdapter.getTextString(inputFirst);
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setName(inputFirstText);
         }

      }
   };
   private InverseBindingListener inputSecondandroidTextAttrChanged = new InverseBindingListener() {
      public void onChange() {
         String inputSecondText = TextViewBindingAdapter.getTextString(inputSecond);
         TileLayerViewModel viewModel = mViewModel;
         if (viewModel != null) {
            viewModel.setLocalCacheName(inputSecondText);
         }

      }
   };

   // Views that have ids but no binding expressions
   static {
      // label_second goes in index 7 and label_first in index 8, matching the constructor's
      // labelSecond and labelFirst arguments.
      sViewsWithIds.put(AppResourceIds.label_second, 7);
      sViewsWithIds.put(AppResourceIds.label_first, 8);
   }

   public FormSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
      // Nine slots: 0 root LinearLayout, 1 inputFirst, 2 checkBoxOne, 3 inputSecond, 4
      // spinnerChoice, 5 checkBoxTwo, 6 checkBoxThree, and 7 and 8 the labels.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
   }

   private FormSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // One local field, slot 0, holds the observed view model.
      super(bindingComponent, root, 1, (CheckBox)bindings[2], (CheckBox)bindings[5], (CheckBox)bindings[6], (TextInputEditText)bindings[1], (TextInputEditText)bindings[3], (Spinner)bindings[4], (TextView)bindings[8], (TextView)bindings[7]);
      // Starts with every bit set; invalidateAll at the end then replaces that with only the 512
      // bit.
      this.mDirtyFlags = -1L;
      this.checkBoxOne.setTag((Object)null);
      this.checkBoxTwo.setTag((Object)null);
      this.checkBoxThree.setTag((Object)null);
      this.inputFirst.setTag((Object)null);
      this.inputSecond.setTag((Object)null);
      this.rootLayout = (LinearLayout)bindings[0];
      // Each setTag(null) removes the marker that mapBindings used to locate that view.
      this.rootLayout.setTag((Object)null);
      this.spinnerChoice.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }

   public void invalidateAll() {
      synchronized(this) {
         // 512 alone is enough: every update mask contains it, so the next pass rewrites all views
         // and attaches the listeners.
         this.mDirtyFlags = 512L;
      }

      this.requestRebind();
   }

   public boolean hasPendingBindings() {
      synchronized(this) {
         if (this.mDirtyFlags == 0L) {
            return false;
         }
      }

      return true;
   }

   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // Slot 0 is the only registered observable, so any other local field id reports no change.
      if (localFieldId != 0) {
         return false;
      } else {
         return this.onChangeViewModel((TileLayerViewModel)object, fieldId);
      }
   }

   private boolean onChangeViewModel(TileLayerViewModel viewModel, int fieldId) {
      // A BR._all notification sets bit 1, which every mask includes, so all properties are
      // reread.
      if (fieldId == BR._all) {
         synchronized(this) {
            this.mDirtyFlags |= 1L;
            return true;
         }
      } else if (fieldId == BR.name) {
         synchronized(this) {
            this.mDirtyFlags |= 2L;
            return true;
         }
      } else if (fieldId == BR.cachable) {
         synchronized(this) {
            this.mDirtyFlags |= 4L;
            return true;
         }
      } else if (fieldId == BR.localCacheName) {
         synchronized(this) {
            this.mDirtyFlags |= 8L;
            return true;
         }
      } else if (fieldId == BR.imgExtIndex) {
         synchronized(this) {
            this.mDirtyFlags |= 16L;
            return true;
         }
      } else if (fieldId == BR.overlay) {
         synchronized(this) {
            this.mDirtyFlags |= 32L;
            return true;
         }
      } else if (fieldId == BR.termsRequired) {
         synchronized(this) {
            this.mDirtyFlags |= 64L;
            return true;
         }
      } else if (fieldId == BR.termsOfUseText) {
         // termsOfUseText takes bit 128, so visibility uses 256 and the full-rebind bit is 512.
         synchronized(this) {
            this.mDirtyFlags |= 128L;
            return true;
         }
      } else if (fieldId == BR.visibility) {
         synchronized(this) {
            this.mDirtyFlags |= 256L;
            return true;
         }
      } else {
         return false;
      }
   }

   protected void executeBindings() {
      long dirtyFlags;
      synchronized(this) {
         dirtyFlags = this.mDirtyFlags;
         // The flags are copied and zeroed in one locked step. A change arriving mid-pass sets new
         // bits that are kept for the next pass instead of being erased.
         this.mDirtyFlags = 0L;
      }

      TileLayerViewModel viewModel = this.mViewModel;
      boolean viewModelIsOverlay;
      int viewModelVisibility;
      boolean viewModelIsCachable;
      boolean viewModelIsTermsRequired;
      CharSequence viewModelTermsOfUseText;
      String viewModelName;
      String viewModelLocalCacheName;
      int viewModelImgExtIndex;
      // 1023 is all ten bits. A value is fetched only if its mask matches and the view model is
      // non-null. Otherwise it falls back to false, 0 or null.
      if ((1023L & dirtyFlags) != 0L) {
         viewModelIsOverlay = (dirtyFlags & 545L) != 0L && viewModel != null ? viewModel.getOverlay() : false;
         viewModelVisibility = (dirtyFlags & 769L) != 0L && viewModel != null ? viewModel.getVisibility() : 0;
         viewModelIsTermsRequired = (dirtyFlags & 577L) != 0L && viewModel != null ? viewModel.getTermsRequired() : false;
         // 641 is 512 + 128 + 1, so the terms text is read on a full rebind, on a new view model
         // or on a termsOfUseText change.
         viewModelTermsOfUseText = (dirtyFlags & 641L) != 0L && viewModel != null ? viewModel.getTermsOfUseText() : null;
         viewModelName = (dirtyFlags & 515L) != 0L && viewModel != null ? viewModel.getName() : null;
         viewModelLocalCacheName = (dirtyFlags & 521L) != 0L && viewModel != null ? viewModel.getLocalCacheName() : null;
         viewModelImgExtIndex = (dirtyFlags & 529L) != 0L && viewModel != null ? viewModel.getImgExtIndex() : 0;
         viewModelIsCachable = (dirtyFlags & 517L) != 0L && viewModel != null ? viewModel.getCachable() : false;
      } else {
         viewModelTermsOfUseText = null;
         viewModelName = null;
         viewModelLocalCacheName = null;
         viewModelIsCachable = false;
         viewModelIsOverlay = false;
         viewModelIsTermsRequired = false;
         viewModelVisibility = 0;
         viewModelImgExtIndex = 0;
      }

      if ((dirtyFlags & 517L) != 0L) {
         CompoundButtonBindingAdapter.setChecked(this.checkBoxOne, viewModelIsCachable);
         // Caching must be on for the second input to accept edits.
         this.inputSecond.setEnabled(viewModelIsCachable);
      }

      // Example: after a visibility-only change, dirtyFlags is 256. 256 & 512 is 0, so the
      // listeners are not attached again, while 256 & 769 is 256 and the visibility block runs.
      if ((512L & dirtyFlags) != 0L) {
         CompoundButtonBindingAdapter.setListeners(this.checkBoxOne, null, this.checkBoxOneandroidCheckedAttrChanged);
         CompoundButtonBindingAdapter.setListeners(this.checkBoxTwo, null, this.checkBoxTwoandroidCheckedAttrChanged);
         CompoundButtonBindingAdapter.setListeners(this.checkBoxThree, null, this.checkBoxThreeandroidCheckedAttrChanged);
         TextViewBindingAdapter.setTextWatcher(this.inputFirst, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, this.inputFirstandroidTextAttrChanged);
         TextViewBindingAdapter.setTextWatcher(this.inputSecond, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, this.inputSecondandroidTextAttrChanged);
         AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinnerChoice, null, null, this.spinnerChoiceandroidSelectedItemPositionAttrChanged);
      }

      if ((dirtyFlags & 545L) != 0L) {
         CompoundButtonBindingAdapter.setChecked(this.checkBoxTwo, viewModelIsOverlay);
      }

      if ((dirtyFlags & 577L) != 0L) {
         CompoundButtonBindingAdapter.setChecked(this.checkBoxThree, viewModelIsTermsRequired);
      }

      if ((dirtyFlags & 641L) != 0L) {
         // A CheckBox is a TextView, so the terms text becomes the third box's label.
         TextViewBindingAdapter.setText(this.checkBoxThree, viewModelTermsOfUseText);
      }

      if ((dirtyFlags & 769L) != 0L) {
         // Only checkBoxThree's visibility is bound.
         this.checkBoxThree.setVisibility(viewModelVisibility);
      }

      if ((515L & dirtyFlags) != 0L) {
         TextViewBindingAdapter.setText(this.inputFirst, viewModelName);
      }

      if ((521L & dirtyFlags) != 0L) {
         TextViewBindingAdapter.setText(this.inputSecond, viewModelLocalCacheName);
      }

      if ((dirtyFlags & 529L) != 0L) {
         AdapterViewBindingAdapter.setSelectedItemPosition(this.spinnerChoice, viewModelImgExtIndex);
      }

   }

   public void setViewModel(TileLayerViewModel viewModel) {
      // Registering slot 0 makes the view model's property notifications arrive in onFieldChange.
      this.updateRegistration(0, viewModel);
      this.mViewModel = viewModel;
      synchronized(this) {
         // Setting bit 1 makes every mask match, so all views are refreshed from the new view
         // model on the next pass.
         this.mDirtyFlags |= 1L;
      }

      this.notifyPropertyChanged(BR.viewModel);
      // Asks for a rebind so that the bit set above is acted on.
      super.requestRebind();
   }

   public boolean setVariable(int variableId, Object variable) {
      // Any id other than BR.viewModel returns false and changes nothing.
      boolean variableSet = true;
      if (BR.viewModel == variableId) {
         this.setViewModel((TileLayerViewModel)variable);
      } else {
         variableSet = false;
      }

      return variableSet;
   }
}
