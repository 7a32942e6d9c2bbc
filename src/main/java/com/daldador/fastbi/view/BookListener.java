/*
 * Callback that receives the DJBook a user picks.
 */
package com.daldador.fastbi.view;

public interface BookListener {
	public void onSelect(DJBook book);
}
