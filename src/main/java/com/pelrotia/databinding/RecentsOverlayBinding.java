package com.pelrotia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelrotia.R;

/**
 * Binds the views of the recents_overlay layout. The root is a LinearLayout, and each of the three
 * children is looked up by id exactly once, in bind.
 */
public final class RecentsOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvRecentTask;

  @NonNull
  public final TextView tvRecentHint;

  @NonNull
  public final TextView tvRecentTitle;

  private RecentsOverlayBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvRecentTask,
      @NonNull TextView tvRecentHint, @NonNull TextView tvRecentTitle) {
    this.rootView = rootView;
    this.rvRecentTask = rvRecentTask;
    this.tvRecentHint = tvRecentHint;
    this.tvRecentTitle = tvRecentTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecentsOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecentsOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.recents_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecentsOverlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rv_recent_task;
      RecyclerView rvRecentTask = ViewBindings.findChildViewById(rootView, id);
      if (rvRecentTask == null) {
        break missingId;
      }

      id = R.id.tv_recent_hint;
      TextView tvRecentHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentHint == null) {
        break missingId;
      }

      id = R.id.tv_recent_title;
      TextView tvRecentTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new RecentsOverlayBinding((LinearLayout) rootView, rvRecentTask, tvRecentHint,
          tvRecentTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
