/*
 * Maps a layout id and the tag on the layout's root view to the binding class that wraps the view.
 * getDataBinder and getLayoutId handle the same three tags. map_overlay has one variant, and
 * form_settings has a portrait and a landscape one. Other layouts give null or 0, and no dependent
 * mappers are chained.
 */
package com.miberen.mapapp;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.Collections;
import java.util.List;

import app.databinding.FormCompactBindingImpl;
import app.databinding.FormSettingsBindingImpl;
import app.databinding.MapOverlayBindingImpl;

/**
 * The app's data-binding mapper (normally generated): the form_settings layout binds to
 * FormSettingsBindingImpl, its compact variant (root tagged "layout-land/form_settings_0") to
 * FormCompactBindingImpl; the map_overlay layout to MapOverlayBindingImpl.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // The root view's tag tells which variant of the layout was inflated, so the matching
        // binding class can be chosen.
        Object tag = view.getTag();
        // A known layout with an unexpected tag is treated as an error, not as "no binding".
        if (layoutId == ResourceIds.map_overlay) {
            if ("layout/map_overlay_0".equals(tag)) {
                return new MapOverlayBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for map_overlay is invalid. Received: " + tag);
        }
        // Null means this mapper has no binding for the layout.
        if (layoutId != ResourceIds.form_settings) {
            return null;
        }
        if ("layout/form_settings_0".equals(tag)) {
            return new FormSettingsBindingImpl(component, view);
        }
        if ("layout-land/form_settings_0".equals(tag)) {
            return new FormCompactBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for form_settings is invalid. Received: " + tag);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Layouts with several root views are not bound here, so every layout gives null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // This is the reverse lookup: both form_settings tags give the same layout id, and an
        // unknown tag gives 0.
        if ("layout/map_overlay_0".equals(tag)) {
            return ResourceIds.map_overlay;
        }
        return "layout/form_settings_0".equals(tag) || "layout-land/form_settings_0".equals(tag)
                ? ResourceIds.form_settings : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // No binding-variable ids are known here, so every id maps to null.
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // No other module's mapper is consulted.
        return Collections.emptyList();
    }
}
