/*
 * Ties the views of the pairing screen layout to typed, final fields so that calling code can
 * reach each input, button, section and status text without its own lookups. Both inflate
 * overloads inflate R.layout.activity_pairing and hand the result to bind. bind can also be called
 * directly on a view that is already inflated. bind resolves every required child by ID, stops at
 * the first one it cannot find, and otherwise passes all the views to the private constructor in
 * one call. The root of the layout must be a ScrollView, because bind casts it to that type before
 * it builds the instance.
 */
package com.alvonix.tenantphone.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alvonix.tenantphone.app.R;

/**
 * Each instance holds only view references. It never re-reads the hierarchy, so the views it holds
 * are the ones found when bind ran.
 */
public final class ActivityPairingBinding implements ViewBinding {
  /**
   * This is kept private and exposed only through getRoot, so callers reach the root with its
   * ScrollView type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and is set once by the constructor, and bind rejects nulls, so
   * code using the binding needs no null checks.
   */
  @NonNull
  public final EditText baseUrl;

  @NonNull
  public final ImageView captchaImage;

  @NonNull
  public final EditText challengeInput;

  @NonNull
  public final Button challengeRefreshButton;

  /**
   * Each LinearLayout section field refers to the container itself, so changes made through it
   * apply to that container and not to any one child view.
   */
  @NonNull
  public final LinearLayout challengeSection;

  @NonNull
  public final TextView challengeStatus;

  @NonNull
  public final Button challengeSubmitButton;

  @NonNull
  public final TextView credentialStatus;

  @NonNull
  public final CheckBox enrollmentConfirm;

  @NonNull
  public final TextView enrollmentIdentity;

  @NonNull
  public final Button enrollmentPairButton;

  @NonNull
  public final LinearLayout enrollmentSection;

  @NonNull
  public final Button enrollmentToggle;

  @NonNull
  public final EditText managementPassword;

  @NonNull
  public final Button managementSaveButton;

  @NonNull
  public final EditText managementUsername;

  @NonNull
  public final Button pairButton;

  @NonNull
  public final EditText pairingCode;

  @NonNull
  public final LinearLayout pairingSection;

  @NonNull
  public final Button pairingToggle;

  @NonNull
  public final EditText reddyCodeInput;

  @NonNull
  public final LinearLayout reddyCodeSection;

  @NonNull
  public final Button reddyCodeSubmit;

  @NonNull
  public final Button reddyCodeToggle;

  @NonNull
  public final Button reddyDetailsSaveButton;

  @NonNull
  public final EditText reddyUsername;

  @NonNull
  public final Button signOutButton;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout statusPanel;

  @NonNull
  public final CheckBox tenantConfirm;

  @NonNull
  public final TextView tenantIdentity;

  @NonNull
  public final Button tenantRequestButton;

  @NonNull
  public final EditText tenantRequestContact;

  @NonNull
  public final EditText tenantRequestDevice;

  @NonNull
  public final EditText tenantRequestName;

  @NonNull
  public final TextView tenantRequestStatus;

  /**
   * Only bind can construct this, because the constructor is private. As a result, no instance
   * exists unless every lookup found a view.
   */
  private ActivityPairingBinding(@NonNull ScrollView rootView, @NonNull EditText baseUrl,
      @NonNull ImageView captchaImage, @NonNull EditText challengeInput,
      @NonNull Button challengeRefreshButton, @NonNull LinearLayout challengeSection,
      @NonNull TextView challengeStatus, @NonNull Button challengeSubmitButton,
      @NonNull TextView credentialStatus, @NonNull CheckBox enrollmentConfirm,
      @NonNull TextView enrollmentIdentity, @NonNull Button enrollmentPairButton,
      @NonNull LinearLayout enrollmentSection, @NonNull Button enrollmentToggle,
      @NonNull EditText managementPassword, @NonNull Button managementSaveButton,
      @NonNull EditText managementUsername, @NonNull Button pairButton,
      @NonNull EditText pairingCode, @NonNull LinearLayout pairingSection,
      @NonNull Button pairingToggle, @NonNull EditText reddyCodeInput,
      @NonNull LinearLayout reddyCodeSection, @NonNull Button reddyCodeSubmit,
      @NonNull Button reddyCodeToggle, @NonNull Button reddyDetailsSaveButton,
      @NonNull EditText reddyUsername, @NonNull Button signOutButton, @NonNull TextView status,
      @NonNull LinearLayout statusPanel, @NonNull CheckBox tenantConfirm,
      @NonNull TextView tenantIdentity, @NonNull Button tenantRequestButton,
      @NonNull EditText tenantRequestContact, @NonNull EditText tenantRequestDevice,
      @NonNull EditText tenantRequestName, @NonNull TextView tenantRequestStatus) {
    // Each argument is stored as it was received, one field per view. The order of these
    // assignments has no effect.
    this.rootView = rootView;
    this.baseUrl = baseUrl;
    this.captchaImage = captchaImage;
    this.challengeInput = challengeInput;
    this.challengeRefreshButton = challengeRefreshButton;
    this.challengeSection = challengeSection;
    this.challengeStatus = challengeStatus;
    this.challengeSubmitButton = challengeSubmitButton;
    this.credentialStatus = credentialStatus;
    this.enrollmentConfirm = enrollmentConfirm;
    this.enrollmentIdentity = enrollmentIdentity;
    this.enrollmentPairButton = enrollmentPairButton;
    this.enrollmentSection = enrollmentSection;
    this.enrollmentToggle = enrollmentToggle;
    this.managementPassword = managementPassword;
    this.managementSaveButton = managementSaveButton;
    this.managementUsername = managementUsername;
    this.pairButton = pairButton;
    this.pairingCode = pairingCode;
    this.pairingSection = pairingSection;
    this.pairingToggle = pairingToggle;
    this.reddyCodeInput = reddyCodeInput;
    this.reddyCodeSection = reddyCodeSection;
    this.reddyCodeSubmit = reddyCodeSubmit;
    this.reddyCodeToggle = reddyCodeToggle;
    this.reddyDetailsSaveButton = reddyDetailsSaveButton;
    this.reddyUsername = reddyUsername;
    this.signOutButton = signOutButton;
    this.status = status;
    this.statusPanel = statusPanel;
    this.tenantConfirm = tenantConfirm;
    this.tenantIdentity = tenantIdentity;
    this.tenantRequestButton = tenantRequestButton;
    this.tenantRequestContact = tenantRequestContact;
    this.tenantRequestDevice = tenantRequestDevice;
    this.tenantRequestName = tenantRequestName;
    this.tenantRequestStatus = tenantRequestStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always passes false for attachToRoot and adds the view afterwards. With true,
    // LayoutInflater returns the parent rather than the inflated root, and bind needs the root
    // itself so that it can cast it to ScrollView and search beneath it. Passing the parent still
    // lets the inflater build layout params suited to that parent.
    View root = inflater.inflate(R.layout.activity_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and binding share one path, so a layout that lacks an ID fails the same way
    // whether the caller inflates here or calls bind directly.
    return bind(root);
  }

  @NonNull
  public static ActivityPairingBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported by its ID.
    int id;
    // Breaking out of this labelled block skips the return and falls through to the throw. Because
    // id is reassigned just before each lookup, it always holds the ID that failed. For example,
    // if base_url is found but captcha_image is not, id equals R.id.captcha_image at the break,
    // and that is the name reported.
    missingId: {
      id = R.id.base_url;
      // The target type is inferred from the variable, so a view that has this ID but the wrong
      // class causes a ClassCastException at the assignment rather than a null. Only an ID that is
      // absent under rootView leads to the break.
      EditText baseUrl = ViewBindings.findChildViewById(rootView, id);
      if (baseUrl == null) {
        break missingId;
      }

      id = R.id.captcha_image;
      ImageView captchaImage = ViewBindings.findChildViewById(rootView, id);
      if (captchaImage == null) {
        break missingId;
      }

      id = R.id.challenge_input;
      EditText challengeInput = ViewBindings.findChildViewById(rootView, id);
      if (challengeInput == null) {
        break missingId;
      }

      id = R.id.challenge_refresh_button;
      Button challengeRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (challengeRefreshButton == null) {
        break missingId;
      }

      id = R.id.challenge_section;
      LinearLayout challengeSection = ViewBindings.findChildViewById(rootView, id);
      if (challengeSection == null) {
        break missingId;
      }

      // The lookups run in alphabetical order of ID name, so when several views are missing, only
      // the alphabetically first one is named.
      id = R.id.challenge_status;
      TextView challengeStatus = ViewBindings.findChildViewById(rootView, id);
      if (challengeStatus == null) {
        break missingId;
      }

      id = R.id.challenge_submit_button;
      Button challengeSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (challengeSubmitButton == null) {
        break missingId;
      }

      id = R.id.credential_status;
      TextView credentialStatus = ViewBindings.findChildViewById(rootView, id);
      if (credentialStatus == null) {
        break missingId;
      }

      id = R.id.enrollment_confirm;
      CheckBox enrollmentConfirm = ViewBindings.findChildViewById(rootView, id);
      if (enrollmentConfirm == null) {
        break missingId;
      }

      id = R.id.enrollment_identity;
      TextView enrollmentIdentity = ViewBindings.findChildViewById(rootView, id);
      if (enrollmentIdentity == null) {
        break missingId;
      }

      id = R.id.enrollment_pair_button;
      Button enrollmentPairButton = ViewBindings.findChildViewById(rootView, id);
      if (enrollmentPairButton == null) {
        break missingId;
      }

      // The section containers are looked up on their own. Finding enrollment_section does not
      // confirm its children, which were each checked above.
      id = R.id.enrollment_section;
      LinearLayout enrollmentSection = ViewBindings.findChildViewById(rootView, id);
      if (enrollmentSection == null) {
        break missingId;
      }

      id = R.id.enrollment_toggle;
      Button enrollmentToggle = ViewBindings.findChildViewById(rootView, id);
      if (enrollmentToggle == null) {
        break missingId;
      }

      id = R.id.management_password;
      EditText managementPassword = ViewBindings.findChildViewById(rootView, id);
      if (managementPassword == null) {
        break missingId;
      }

      id = R.id.management_save_button;
      Button managementSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (managementSaveButton == null) {
        break missingId;
      }

      id = R.id.management_username;
      EditText managementUsername = ViewBindings.findChildViewById(rootView, id);
      if (managementUsername == null) {
        break missingId;
      }

      // pair_button and enrollment_pair_button are separate IDs with separate fields, so each must
      // exist in the layout even though both are Buttons.
      id = R.id.pair_button;
      Button pairButton = ViewBindings.findChildViewById(rootView, id);
      if (pairButton == null) {
        break missingId;
      }

      id = R.id.pairing_code;
      EditText pairingCode = ViewBindings.findChildViewById(rootView, id);
      if (pairingCode == null) {
        break missingId;
      }

      id = R.id.pairing_section;
      LinearLayout pairingSection = ViewBindings.findChildViewById(rootView, id);
      if (pairingSection == null) {
        break missingId;
      }

      id = R.id.pairing_toggle;
      Button pairingToggle = ViewBindings.findChildViewById(rootView, id);
      if (pairingToggle == null) {
        break missingId;
      }

      id = R.id.reddy_code_input;
      EditText reddyCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (reddyCodeInput == null) {
        break missingId;
      }

      id = R.id.reddy_code_section;
      LinearLayout reddyCodeSection = ViewBindings.findChildViewById(rootView, id);
      if (reddyCodeSection == null) {
        break missingId;
      }

      id = R.id.reddy_code_submit;
      Button reddyCodeSubmit = ViewBindings.findChildViewById(rootView, id);
      if (reddyCodeSubmit == null) {
        break missingId;
      }

      id = R.id.reddy_code_toggle;
      Button reddyCodeToggle = ViewBindings.findChildViewById(rootView, id);
      if (reddyCodeToggle == null) {
        break missingId;
      }

      id = R.id.reddy_details_save_button;
      Button reddyDetailsSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (reddyDetailsSaveButton == null) {
        break missingId;
      }

      id = R.id.reddy_username;
      EditText reddyUsername = ViewBindings.findChildViewById(rootView, id);
      if (reddyUsername == null) {
        break missingId;
      }

      id = R.id.sign_out_button;
      Button signOutButton = ViewBindings.findChildViewById(rootView, id);
      if (signOutButton == null) {
        break missingId;
      }

      // status and status_panel are distinct IDs. A missing status_panel is reported only after
      // status has been found.
      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.status_panel;
      LinearLayout statusPanel = ViewBindings.findChildViewById(rootView, id);
      if (statusPanel == null) {
        break missingId;
      }

      id = R.id.tenant_confirm;
      CheckBox tenantConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tenantConfirm == null) {
        break missingId;
      }

      id = R.id.tenant_identity;
      TextView tenantIdentity = ViewBindings.findChildViewById(rootView, id);
      if (tenantIdentity == null) {
        break missingId;
      }

      id = R.id.tenant_request_button;
      Button tenantRequestButton = ViewBindings.findChildViewById(rootView, id);
      if (tenantRequestButton == null) {
        break missingId;
      }

      id = R.id.tenant_request_contact;
      EditText tenantRequestContact = ViewBindings.findChildViewById(rootView, id);
      if (tenantRequestContact == null) {
        break missingId;
      }

      id = R.id.tenant_request_device;
      EditText tenantRequestDevice = ViewBindings.findChildViewById(rootView, id);
      if (tenantRequestDevice == null) {
        break missingId;
      }

      // The three tenant request text fields are all EditText, so a layout that swaps their IDs
      // would still bind without error, just to different views.
      id = R.id.tenant_request_name;
      EditText tenantRequestName = ViewBindings.findChildViewById(rootView, id);
      if (tenantRequestName == null) {
        break missingId;
      }

      id = R.id.tenant_request_status;
      TextView tenantRequestStatus = ViewBindings.findChildViewById(rootView, id);
      if (tenantRequestStatus == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order exactly. Many of them share a
      // type (EditText, Button, TextView), so two swapped arguments would still compile and would
      // silently attach the wrong views to fields.
      return new ActivityPairingBinding((ScrollView) rootView, baseUrl, captchaImage, challengeInput,
          challengeRefreshButton, challengeSection, challengeStatus, challengeSubmitButton,
          credentialStatus, enrollmentConfirm, enrollmentIdentity, enrollmentPairButton,
          enrollmentSection, enrollmentToggle, managementPassword, managementSaveButton,
          managementUsername, pairButton, pairingCode, pairingSection, pairingToggle, reddyCodeInput,
          reddyCodeSection, reddyCodeSubmit, reddyCodeToggle, reddyDetailsSaveButton, reddyUsername,
          signOutButton, status, statusPanel, tenantConfirm, tenantIdentity, tenantRequestButton,
          tenantRequestContact, tenantRequestDevice, tenantRequestName, tenantRequestStatus);
    }
    // Control reaches this point only through a break. getResourceName turns the numeric ID into
    // the readable "package:type/entry" form, so the message names the missing view rather than a
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null or a partly filled binding, keeps the rule that
    // every field of a constructed binding refers to a real view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
