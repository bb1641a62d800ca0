package com.alvonix.tenantphone.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alvonix.tenantphone.app.R;

/**
 * Binds the eleven views of activity_login, three of them EditText inputs, under a ScrollView
 * root. Instances come only from bind, so no field is ever null.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button loginContinueSetup;

  @NonNull
  public final TextView loginKnownUser;

  @NonNull
  public final EditText loginLinkOverride;

  @NonNull
  public final TextView loginLogo;

  @NonNull
  public final EditText loginManagementId;

  @NonNull
  public final Button loginNewShop;

  @NonNull
  public final EditText loginPassword;

  @NonNull
  public final TextView loginStatus;

  @NonNull
  public final Button loginSubmit;

  @NonNull
  public final TextView loginSubtitle;

  @NonNull
  public final TextView loginTitle;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button loginContinueSetup,
      @NonNull TextView loginKnownUser, @NonNull EditText loginLinkOverride,
      @NonNull TextView loginLogo, @NonNull EditText loginManagementId,
      @NonNull Button loginNewShop, @NonNull EditText loginPassword, @NonNull TextView loginStatus,
      @NonNull Button loginSubmit, @NonNull TextView loginSubtitle, @NonNull TextView loginTitle) {
    this.rootView = rootView;
    this.loginContinueSetup = loginContinueSetup;
    this.loginKnownUser = loginKnownUser;
    this.loginLinkOverride = loginLinkOverride;
    this.loginLogo = loginLogo;
    this.loginManagementId = loginManagementId;
    this.loginNewShop = loginNewShop;
    this.loginPassword = loginPassword;
    this.loginStatus = loginStatus;
    this.loginSubmit = loginSubmit;
    this.loginSubtitle = loginSubtitle;
    this.loginTitle = loginTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes are not turned into layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. Attaching is done below, so bind always receives the
    // inflated root rather than the parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // Precondition: a true attachToParent needs a non-null parent, otherwise addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still set to that view's ID. Only the first missing
    // view in this order is reported.
    missingId: {
      id = R.id.login_continue_setup;
      Button loginContinueSetup = ViewBindings.findChildViewById(rootView, id);
      if (loginContinueSetup == null) {
        break missingId;
      }

      id = R.id.login_known_user;
      TextView loginKnownUser = ViewBindings.findChildViewById(rootView, id);
      if (loginKnownUser == null) {
        break missingId;
      }

      id = R.id.login_link_override;
      EditText loginLinkOverride = ViewBindings.findChildViewById(rootView, id);
      if (loginLinkOverride == null) {
        break missingId;
      }

      id = R.id.login_logo;
      TextView loginLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginLogo == null) {
        break missingId;
      }

      id = R.id.login_management_id;
      EditText loginManagementId = ViewBindings.findChildViewById(rootView, id);
      if (loginManagementId == null) {
        break missingId;
      }

      id = R.id.login_new_shop;
      Button loginNewShop = ViewBindings.findChildViewById(rootView, id);
      if (loginNewShop == null) {
        break missingId;
      }

      id = R.id.login_password;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.login_status;
      TextView loginStatus = ViewBindings.findChildViewById(rootView, id);
      if (loginStatus == null) {
        break missingId;
      }

      id = R.id.login_submit;
      Button loginSubmit = ViewBindings.findChildViewById(rootView, id);
      if (loginSubmit == null) {
        break missingId;
      }

      id = R.id.login_subtitle;
      TextView loginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitle == null) {
        break missingId;
      }

      id = R.id.login_title;
      TextView loginTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, loginContinueSetup, loginKnownUser,
          loginLinkOverride, loginLogo, loginManagementId, loginNewShop, loginPassword, loginStatus,
          loginSubmit, loginSubtitle, loginTitle);
    }
    // A missing view shows up as a NullPointerException carrying its resource name, never as a
    // null return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
