package com.daldador.fastbi;

import android.widget.BaseAdapter;

/**
 * 列表适配器基类
 */
public abstract class TBaseAdapter extends BaseAdapter {
}
