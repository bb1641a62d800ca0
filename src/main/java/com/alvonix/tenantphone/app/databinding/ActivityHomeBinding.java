package com.alvonix.tenantphone.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alvonix.tenantphone.app.R;

/**
 * Holds the thirteen views of activity_home under a ScrollView root. All fields are non-null after
 * bind, because one missing view aborts the whole bind.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button homeAccount;

  @NonNull
  public final TextView homeAlert;

  @NonNull
  public final Button homeAlertAction;

  @NonNull
  public final Button homeConnections;

  @NonNull
  public final Button homeEnableSms;

  @NonNull
  public final TextView homeLastSms;

  @NonNull
  public final Button homeOpenDashboard;

  @NonNull
  public final TextView homeOverall;

  @NonNull
  public final TableLayout homeRows;

  @NonNull
  public final TextView homeShopName;

  @NonNull
  public final LinearLayout homeShops;

  @NonNull
  public final Button homeUpdate;

  @NonNull
  public final Button homeWallet;

  private ActivityHomeBinding(@NonNull ScrollView rootView, @NonNull Button homeAccount,
      @NonNull TextView homeAlert, @NonNull Button homeAlertAction,
      @NonNull Button homeConnections, @NonNull Button homeEnableSms, @NonNull TextView homeLastSms,
      @NonNull Button homeOpenDashboard, @NonNull TextView homeOverall, @NonNull TableLayout homeRows,
      @NonNull TextView homeShopName, @NonNull LinearLayout homeShops, @NonNull Button homeUpdate,
      @NonNull Button homeWallet) {
    this.rootView = rootView;
    this.homeAccount = homeAccount;
    this.homeAlert = homeAlert;
    this.homeAlertAction = homeAlertAction;
    this.homeConnections = homeConnections;
    this.homeEnableSms = homeEnableSms;
    this.homeLastSms = homeLastSms;
    this.homeOpenDashboard = homeOpenDashboard;
    this.homeOverall = homeOverall;
    this.homeRows = homeRows;
    this.homeShopName = homeShopName;
    this.homeShops = homeShops;
    this.homeUpdate = homeUpdate;
    this.homeWallet = homeWallet;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the root have nothing to resolve against. The
    // caller must supply layout params when adding the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent stays false here even when the caller asks to attach. Attaching happens
    // below, so bind works on the inflated root itself and not on the parent.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first null, and id still holds that view's ID for
    // the message below. Reordering them changes which view is reported when several are missing.
    missingId: {
      id = R.id.home_account;
      Button homeAccount = ViewBindings.findChildViewById(rootView, id);
      if (homeAccount == null) {
        break missingId;
      }

      id = R.id.home_alert;
      TextView homeAlert = ViewBindings.findChildViewById(rootView, id);
      if (homeAlert == null) {
        break missingId;
      }

      id = R.id.home_alert_action;
      Button homeAlertAction = ViewBindings.findChildViewById(rootView, id);
      if (homeAlertAction == null) {
        break missingId;
      }

      id = R.id.home_connections;
      Button homeConnections = ViewBindings.findChildViewById(rootView, id);
      if (homeConnections == null) {
        break missingId;
      }

      id = R.id.home_enable_sms;
      Button homeEnableSms = ViewBindings.findChildViewById(rootView, id);
      if (homeEnableSms == null) {
        break missingId;
      }

      id = R.id.home_last_sms;
      TextView homeLastSms = ViewBindings.findChildViewById(rootView, id);
      if (homeLastSms == null) {
        break missingId;
      }

      id = R.id.home_open_dashboard;
      Button homeOpenDashboard = ViewBindings.findChildViewById(rootView, id);
      if (homeOpenDashboard == null) {
        break missingId;
      }

      id = R.id.home_overall;
      TextView homeOverall = ViewBindings.findChildViewById(rootView, id);
      if (homeOverall == null) {
        break missingId;
      }

      id = R.id.home_rows;
      TableLayout homeRows = ViewBindings.findChildViewById(rootView, id);
      if (homeRows == null) {
        break missingId;
      }

      id = R.id.home_shop_name;
      TextView homeShopName = ViewBindings.findChildViewById(rootView, id);
      if (homeShopName == null) {
        break missingId;
      }

      id = R.id.home_shops;
      LinearLayout homeShops = ViewBindings.findChildViewById(rootView, id);
      if (homeShops == null) {
        break missingId;
      }

      id = R.id.home_update;
      Button homeUpdate = ViewBindings.findChildViewById(rootView, id);
      if (homeUpdate == null) {
        break missingId;
      }

      id = R.id.home_wallet;
      Button homeWallet = ViewBindings.findChildViewById(rootView, id);
      if (homeWallet == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a ScrollView. That happens, for
      // example, when a view from another layout is passed to bind.
      return new ActivityHomeBinding((ScrollView) rootView, homeAccount, homeAlert, homeAlertAction,
          homeConnections, homeEnableSms, homeLastSms, homeOpenDashboard, homeOverall, homeRows,
          homeShopName, homeShops, homeUpdate, homeWallet);
    }
    // The message uses the resource name rather than the raw integer, so the failure names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
