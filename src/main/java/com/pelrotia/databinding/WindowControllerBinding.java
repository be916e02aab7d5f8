/*
 * Binds the window_controller layout's views into typed final fields, so callers reach each child
 * without looking it up themselves. Both inflate overloads build the view tree and pass its root
 * to bind. bind resolves every child by id in a fixed order. It either returns a fully populated
 * binding or throws, naming the first id it did not find. The root must be a FrameLayout, and all
 * eleven child references are non-null once construction succeeds.
 */
package com.pelrotia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelrotia.R;
import com.pelrotia.ui.window.CountdownSquircleView;

public final class WindowControllerBinding implements ViewBinding {
  /**
   * Root of the inflated layout; it is private, so callers reach it only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CountdownSquircleView countdown;

  @NonNull
  public final View grab;

  @NonNull
  public final ImageView iconExit;

  @NonNull
  public final ImageView iconPush;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final FrameLayout pill;

  @NonNull
  public final ImageView pillGlyph;

  @NonNull
  public final FrameLayout rowExit;

  @NonNull
  public final FrameLayout rowPush;

  @NonNull
  public final FrameLayout rowView;

  @NonNull
  public final LinearLayout sheet;

  /**
   * bind is the only caller, and it calls this only after every view has been found, so no
   * argument here is null.
   */
  private WindowControllerBinding(@NonNull FrameLayout rootView,
      @NonNull CountdownSquircleView countdown, @NonNull View grab, @NonNull ImageView iconExit,
      @NonNull ImageView iconPush, @NonNull ImageView iconView, @NonNull FrameLayout pill,
      @NonNull ImageView pillGlyph, @NonNull FrameLayout rowExit, @NonNull FrameLayout rowPush,
      @NonNull FrameLayout rowView, @NonNull LinearLayout sheet) {
    this.rootView = rootView;
    this.countdown = countdown;
    this.grab = grab;
    this.iconExit = iconExit;
    this.iconPush = iconPush;
    this.iconView = iconView;
    this.pill = pill;
    this.pillGlyph = pillGlyph;
    this.rowExit = rowExit;
    this.rowPush = rowPush;
    this.rowView = rowView;
    this.sheet = sheet;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and no container supplies layout parameters
    // for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here, because LayoutInflater would otherwise return the parent
    // instead of the layout root, and bind needs the root. The parent is still passed so that
    // layout parameters are generated for the root.
    View root = inflater.inflate(R.layout.window_controller, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowControllerBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, and views are checked in constructor-argument
    // order. On a null result the break leaves id holding the first missing view's id for the
    // error below.
    missingId: {
      id = R.id.countdown;
      CountdownSquircleView countdown = ViewBindings.findChildViewById(rootView, id);
      if (countdown == null) {
        break missingId;
      }

      id = R.id.grab;
      View grab = ViewBindings.findChildViewById(rootView, id);
      if (grab == null) {
        break missingId;
      }

      id = R.id.icon_exit;
      ImageView iconExit = ViewBindings.findChildViewById(rootView, id);
      if (iconExit == null) {
        break missingId;
      }

      id = R.id.icon_push;
      ImageView iconPush = ViewBindings.findChildViewById(rootView, id);
      if (iconPush == null) {
        break missingId;
      }

      id = R.id.icon_view;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.pill;
      FrameLayout pill = ViewBindings.findChildViewById(rootView, id);
      if (pill == null) {
        break missingId;
      }

      id = R.id.pill_glyph;
      ImageView pillGlyph = ViewBindings.findChildViewById(rootView, id);
      if (pillGlyph == null) {
        break missingId;
      }

      id = R.id.row_exit;
      FrameLayout rowExit = ViewBindings.findChildViewById(rootView, id);
      if (rowExit == null) {
        break missingId;
      }

      id = R.id.row_push;
      FrameLayout rowPush = ViewBindings.findChildViewById(rootView, id);
      if (rowPush == null) {
        break missingId;
      }

      id = R.id.row_view;
      FrameLayout rowView = ViewBindings.findChildViewById(rootView, id);
      if (rowView == null) {
        break missingId;
      }

      id = R.id.sheet;
      LinearLayout sheet = ViewBindings.findChildViewById(rootView, id);
      if (sheet == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type raises
      // ClassCastException here.
      return new WindowControllerBinding((FrameLayout) rootView, countdown, grab, iconExit, iconPush,
          iconView, pill, pillGlyph, rowExit, rowPush, rowView, sheet);
    }
    // Reached only through a break; getResourceName expands the numeric id into its
    // package:type/entry name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
