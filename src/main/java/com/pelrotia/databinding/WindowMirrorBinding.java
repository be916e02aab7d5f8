/*
 * Binds the window_mirror layout's eight child views into typed fields; these include a
 * SurfaceView, three ImageButtons and a TextView. Either inflate overload creates the view tree
 * and hands its root to bind. bind resolves each child by id, and if any is absent it throws,
 * naming the first missing one. The root itself must be a RelativeLayout.
 */
package com.pelrotia.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.pelrotia.R;

public final class WindowMirrorBinding implements ViewBinding {
  /**
   * Root view from the inflated layout, handed out only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialCardView cvApp;

  @NonNull
  public final ImageButton ibBack;

  @NonNull
  public final ImageButton ibHome;

  @NonNull
  public final ImageButton ibRecentTask;

  /**
   * Held separately from rootView, because bind finds it by id among the root's children.
   */
  @NonNull
  public final RelativeLayout rlLayout;

  @NonNull
  public final SurfaceView svMirror;

  @NonNull
  public final TextView tvVirtualDisplayInfo;

  @NonNull
  public final View vHeightUmbrella2;

  private WindowMirrorBinding(@NonNull RelativeLayout rootView, @NonNull MaterialCardView cvApp,
      @NonNull ImageButton ibBack, @NonNull ImageButton ibHome, @NonNull ImageButton ibRecentTask,
      @NonNull RelativeLayout rlLayout, @NonNull SurfaceView svMirror,
      @NonNull TextView tvVirtualDisplayInfo, @NonNull View vHeightUmbrella2) {
    this.rootView = rootView;
    this.cvApp = cvApp;
    this.ibBack = ibBack;
    this.ibHome = ibHome;
    this.ibRecentTask = ibRecentTask;
    this.rlLayout = rlLayout;
    this.svMirror = svMirror;
    this.tvVirtualDisplayInfo = tvVirtualDisplayInfo;
    this.vHeightUmbrella2 = vHeightUmbrella2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowMirrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment; a caller that needs the view in a container adds getRoot()
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowMirrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false so that inflate returns the layout root bind expects. The parent only
    // supplies layout parameters. Attachment happens in the addView call below, which needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.window_mirror, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowMirrorBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup skip the constructor while id still names the view
    // that was missing.
    missingId: {
      id = R.id.cv_app;
      MaterialCardView cvApp = ViewBindings.findChildViewById(rootView, id);
      if (cvApp == null) {
        break missingId;
      }

      id = R.id.ib_back;
      ImageButton ibBack = ViewBindings.findChildViewById(rootView, id);
      if (ibBack == null) {
        break missingId;
      }

      id = R.id.ib_home;
      ImageButton ibHome = ViewBindings.findChildViewById(rootView, id);
      if (ibHome == null) {
        break missingId;
      }

      id = R.id.ib_recent_task;
      ImageButton ibRecentTask = ViewBindings.findChildViewById(rootView, id);
      if (ibRecentTask == null) {
        break missingId;
      }

      id = R.id.rl_layout;
      RelativeLayout rlLayout = ViewBindings.findChildViewById(rootView, id);
      if (rlLayout == null) {
        break missingId;
      }

      id = R.id.sv_mirror;
      SurfaceView svMirror = ViewBindings.findChildViewById(rootView, id);
      if (svMirror == null) {
        break missingId;
      }

      id = R.id.tv_virtual_display_info;
      TextView tvVirtualDisplayInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvVirtualDisplayInfo == null) {
        break missingId;
      }

      id = R.id.v_height_umbrella2;
      View vHeightUmbrella2 = ViewBindings.findChildViewById(rootView, id);
      if (vHeightUmbrella2 == null) {
        break missingId;
      }

      // All eight views were found; the cast requires the layout root to be a RelativeLayout.
      return new WindowMirrorBinding((RelativeLayout) rootView, cvApp, ibBack, ibHome, ibRecentTask,
          rlLayout, svMirror, tvVirtualDisplayInfo, vHeightUmbrella2);
    }
    // getResourceName turns the id into its full resource name so the NullPointerException message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
