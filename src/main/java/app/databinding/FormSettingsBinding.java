/*
 * Declares the view fields and view model slot shared by the settings form bindings, and inflates
 * the form_settings layout into one of them. Subclasses assign mViewModel in setViewModel and read
 * it in their bindings; getViewModel returns it as is, null until it is set.
 */
package app.databinding;

import app.layer.TileLayerViewModel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.ResourceIds;
import com.google.android.material.textfield.TextInputEditText;

public abstract class FormSettingsBinding extends ViewDataBinding {
   public final CheckBox checkBoxOne;
   public final CheckBox checkBoxThree;
   public final CheckBox checkBoxTwo;
   public final TextInputEditText inputFirst;
   public final TextInputEditText inputSecond;
   public final TextView labelFirst;
   public final TextView labelSecond;
   protected TileLayerViewModel mViewModel;
   public final Spinner spinnerChoice;

   /**
    * Views arrive in the order each subclass takes them from its bindings array. The local field
    * count is passed straight to ViewDataBinding.
    */
   protected FormSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount, CheckBox checkBoxOne, CheckBox checkBoxTwo, CheckBox checkBoxThree, TextInputEditText inputFirst, TextInputEditText inputSecond, Spinner spinnerChoice, TextView labelFirst, TextView labelSecond) {
      super(_bindingComponent, _root, _localFieldCount);
      this.checkBoxOne = checkBoxOne;
      this.checkBoxTwo = checkBoxTwo;
      this.checkBoxThree = checkBoxThree;
      this.inputFirst = inputFirst;
      this.inputSecond = inputSecond;
      this.spinnerChoice = spinnerChoice;
      this.labelFirst = labelFirst;
      this.labelSecond = labelSecond;
   }

   public static FormSettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
      // Uses the default DataBindingComponent held by DataBindingUtil.
      return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
   }

   public static FormSettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
      // inflateInternal picks the binding class for the form_settings layout. The cast throws if
      // that layout maps to a different binding type.
      return (FormSettingsBinding)ViewDataBinding.inflateInternal(inflater, ResourceIds.form_settings, root, attachToRoot, component);
   }

   public abstract void setViewModel(TileLayerViewModel viewModel);

   public TileLayerViewModel getViewModel() {
      return mViewModel;
   }
}
