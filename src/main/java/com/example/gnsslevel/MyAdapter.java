/*
 * A BaseAdapter that shows each string of a list in a row inflated from R.layout.item. It reuses
 * recycled rows through a holder kept in the view tag. A null list shows zero rows.
 */
package com.example.gnsslevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends BaseAdapter {

    List<String> datas = new ArrayList<>();
    Context mContext;
    private static class ViewHodler{
        TextView mTextView;
    }

    public MyAdapter(Context context){
        mContext = context;
    }

    /**
     * Keeps the caller's list itself; notifyDataSetChanged makes the list view ask for its rows
     * again.
     */
    public void setDatas(List<String> datas){
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas==null?0:datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas==null?null:datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler viewHodler;
        if(convertView==null){
            viewHodler = new ViewHodler();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item,null);
            // The item layout's root view is cast directly, so it has to be a TextView or this
            // throws ClassCastException.
            viewHodler.mTextView = (TextView)convertView;
            convertView.setTag(viewHodler);
        }else {
            viewHodler = (ViewHodler) convertView.getTag();
        }

        // datas is not checked for null here; this is only reached when getCount returned a
        // positive count.
        viewHodler.mTextView.setText(datas.get(position));
        return convertView;
    }
}
