/*
 * Shows a plain list of screen titles read from one string array and, on a tap, starts the
 * activity whose class name sits at the same position in a second array, so the two arrays must
 * keep the same length and order.
 */
package com.caltavik.kalimosodo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the audio screens by their titles and opens the tapped one.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.start_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the classes array directly, so a classes array shorter than
        // the titles array throws ArrayIndexOutOfBoundsException.
        String className = getResources().getStringArray(R.array.start_screen_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
