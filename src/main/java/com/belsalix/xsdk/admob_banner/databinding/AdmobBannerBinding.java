/*
 * Binds the admob__banner layout to typed fields for its root RelativeLayout, the banner container
 * and the close button, and fails with an exception if a required view is missing.
 */
package com.belsalix.xsdk.admob_banner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.belsalix.xsdk.admob_banner.R;

public final class AdmobBannerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bannerView;

  @NonNull
  public final Button btnBannerClosed;

  private AdmobBannerBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bannerView, @NonNull Button btnBannerClosed) {
    this.rootView = rootView;
    this.bannerView = bannerView;
    this.btnBannerClosed = btnBannerClosed;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdmobBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdmobBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so that bind gets the layout's own root, and when attachToParent
    // is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.admob__banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdmobBannerBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the missing view's
    // id, and the exception below names it by resource name.
    missingId: {
      id = R.id.banner_view;
      RelativeLayout bannerView = rootView.findViewById(id);
      if (bannerView == null) {
        break missingId;
      }

      id = R.id.btn_banner_closed;
      Button btnBannerClosed = rootView.findViewById(id);
      if (btnBannerClosed == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so binding a root of another type throws
      // ClassCastException.
      return new AdmobBannerBinding((RelativeLayout) rootView, bannerView, btnBannerClosed);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
