/*
 * Feeds a list of goods to a ListView, one row per item showing its id, name and count. It keeps a
 * reference to the list it was given, so when the activity swaps in a different list, a new
 * adapter is needed. Rows reuse recycled views and inflate the layout only when none is offered.
 */
package com.example.basket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class myAdapterGood extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<BasketListItem> objects;

    myAdapterGood(Context context, ArrayList<BasketListItem> goods) {
        ctx = context;
        objects = goods;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.itemgood, parent, false);
        }

        // The cast holds because getItem always returns an element of objects.
        BasketListItem p = (BasketListItem) getItem(position);

        // заполняем View в пункте списка данными из товаров: код, наименование, количество
        ((TextView) view.findViewById(R.id.textViewId))
                .setText(p.id);
        ((TextView) view.findViewById(R.id.textViewName))
                .setText(p.name);
        ((TextView) view.findViewById(R.id.textViewCount)).setText(p.count);

        return view;
    }


}
