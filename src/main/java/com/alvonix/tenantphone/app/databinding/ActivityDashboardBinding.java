package com.alvonix.tenantphone.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alvonix.tenantphone.app.R;

/**
 * Holds the views of activity_dashboard. Every field is non-null once bind returns, because bind
 * throws rather than build a partial binding.
 */
public final class ActivityDashboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dashboardOffline;

  @NonNull
  public final ProgressBar dashboardProgress;

  @NonNull
  public final WebView dashboardWeb;

  private ActivityDashboardBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dashboardOffline, @NonNull ProgressBar dashboardProgress,
      @NonNull WebView dashboardWeb) {
    this.rootView = rootView;
    this.dashboardOffline = dashboardOffline;
    this.dashboardProgress = dashboardProgress;
    this.dashboardWeb = dashboardWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so bind always gets the layout's own root.
    // Here parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last ID looked up, so after a break it names the first missing view in lookup
    // order.
    missingId: {
      id = R.id.dashboard_offline;
      TextView dashboardOffline = ViewBindings.findChildViewById(rootView, id);
      if (dashboardOffline == null) {
        break missingId;
      }

      id = R.id.dashboard_progress;
      ProgressBar dashboardProgress = ViewBindings.findChildViewById(rootView, id);
      if (dashboardProgress == null) {
        break missingId;
      }

      id = R.id.dashboard_web;
      WebView dashboardWeb = ViewBindings.findChildViewById(rootView, id);
      if (dashboardWeb == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a LinearLayout, so bind only accepts
      // this layout's root.
      return new ActivityDashboardBinding((LinearLayout) rootView, dashboardOffline,
          dashboardProgress, dashboardWeb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
