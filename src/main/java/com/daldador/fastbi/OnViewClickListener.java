/*
 * Callback reporting a clicked view with its position, id and data object.
 */
package com.daldador.fastbi;

import android.view.View;

public interface OnViewClickListener {
  
  public void onClick(View view, int position, int id, Object data);
}
