/*
 * Feeds a list of DJBook entries to a list view, one row per book showing its name. setList
 * replaces the adapter's own copy of the data and asks the view to redraw. getView reuses recycled
 * rows through a holder stored in each row's tag.
 */
package com.daldador.fastbi.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldador.fastbi.R;
import com.daldador.fastbi.TBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class BooksAdapter extends TBaseAdapter {
	
	private Context context;
	private List<DJBook> list;
	
	public BooksAdapter(Context context) {
		this.context = context;
		list = new ArrayList<>();
	}
	
	public void setList(List<DJBook> data) {
		// The caller's list is copied item by item, so later changes to it do not show until
		// setList is called again. Null or empty input leaves the adapter empty.
		list.clear();
		if (data != null && data.size() > 0) {
			for (DJBook item : data) {
				list.add(item);
			}
		}
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public DJBook getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply the row positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        final LayoutInflater inflater = LayoutInflater.from(context);
        
        if(convertView == null) {
        	holder = new ViewHolder();
        	convertView = inflater.inflate(R.layout.adapter_book, null, false);
        	holder.name = convertView.findViewById(R.id.name);
        	
        	convertView.setTag(holder);
        }else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        final DJBook data = list.get(position);
        
        holder.name.setText(data.getName());
        
        return convertView;
	}

	private static class ViewHolder {
		TextView name;
	}
}
