/*
 * Shows a cancelable dialog listing books and reports the one that is tapped. The dialog and
 * adapter are built once and reused by each show call, which refills the adapter and sets a fresh
 * click listener.
 */
package com.daldador.fastbi.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daldador.fastbi.R;

import java.util.List;

public class BooksAlert {
	
	private Activity mActivity;
	private AlertDialog alertDialog;
	private BooksAdapter adapter;
	private boolean isAllChecked;

	public BooksAlert(Activity context) {
		mActivity = context;
		alertDialog = new AlertDialog.Builder(mActivity).create();
		adapter = new BooksAdapter(mActivity);
	}

	public void show(List<DJBook> data, final BookListener listener) {
		alertDialog.show();
		isAllChecked = false;
		Window window = alertDialog.getWindow();
		// With a null window the dialog is already showing but never gets the list layout.
		if (window == null) {
			return;
		}
		window.setContentView(R.layout.dialog_book_alert);
		
		alertDialog.setCancelable(true);

		ListView listView = window.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		adapter.setList(data);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The listener must be non-null when a row is tapped, and it is called before the
				// dialog closes.
				listener.onSelect(adapter.getItem(position));
				alertDialog.dismiss();
			}
		});
	}
}
