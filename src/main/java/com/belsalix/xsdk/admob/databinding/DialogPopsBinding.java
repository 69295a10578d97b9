/*
 * Builds the view binding for the dialog_pops layout, whose root must be a LinearLayout holding
 * two buttons with the ids btn_older and btn_younger. Both inflate overloads end in bind, which
 * looks up each button and returns a binding with the root and both buttons, or throws and names
 * the first id it could not find.
 */
package com.belsalix.xsdk.admob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.belsalix.xsdk.admob.R;

public final class DialogPopsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnOlder;

  @NonNull
  public final Button btnYounger;

  private DialogPopsBinding(@NonNull LinearLayout rootView, @NonNull Button btnOlder,
      @NonNull Button btnYounger) {
    this.rootView = rootView;
    this.btnOlder = btnOlder;
    this.btnYounger = btnYounger;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPopsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPopsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false, so parent only supplies layout parameters. When
    // attaching is requested, parent must be non-null, because the view is then added to it
    // explicitly.
    View root = inflater.inflate(R.layout.dialog_pops, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPopsBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Each failed lookup breaks out of the block with id still set to the id that failed. If both
    // buttons are absent, btn_older is the one reported.
    missingId: {
      id = R.id.btn_older;
      Button btnOlder = rootView.findViewById(id);
      if (btnOlder == null) {
        break missingId;
      }

      id = R.id.btn_younger;
      Button btnYounger = rootView.findViewById(id);
      if (btnYounger == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new DialogPopsBinding((LinearLayout) rootView, btnOlder, btnYounger);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
