/*
 * Base fragment that inflates its layout through init, lets subclasses look up views in that
 * layout, and hands back presses to the host TActivity.
 */
package com.daldador.fastbi;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment 基类
 */
public abstract class TFragment extends Fragment {

  protected TActivity tActivity;

  protected Context mContext;

  private View rootView;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mContext = context;
    // The host must be a TActivity, or this cast throws ClassCastException.
    tActivity = (TActivity) context;
  }

  public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
    rootView = inflater.inflate(layoutId, container, false);
    // rootView is set before findViews runs, so findViewById already works inside it.
    findViews();
    return rootView;
  }

  public abstract void findViews();

  @SuppressWarnings("unchecked")
  public <T extends View> T findViewById(int id) {
    return (T) rootView.findViewById(id);
  }

  public void onBackPressed() {
    tActivity.onBack();
  }
}
