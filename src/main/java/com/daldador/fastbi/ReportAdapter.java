/*
 * Backs a list view of MainActivity2.Report rows, showing each report's name in an adapter_book
 * row. setList replaces the data and asks the list to redraw, and getView reuses a recycled row
 * whenever one is passed in.
 */
package com.daldador.fastbi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表列表, 每行显示报表名称
 */
public class ReportAdapter extends TBaseAdapter {

  private Context context;
  private List<MainActivity2.Report> list = new ArrayList<MainActivity2.Report>();

  public ReportAdapter(Context context) {
    this.context = context;
  }

  public void setList(List<MainActivity2.Report> data) {
    // The copy means later changes to the caller's list do not reach the adapter until setList is
    // called again.
    list = new ArrayList<MainActivity2.Report>(data);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public MainActivity2.Report getItem(int position) {
    return list.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.adapter_book, parent, false);
    }
    ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).getName());
    return convertView;
  }
}
