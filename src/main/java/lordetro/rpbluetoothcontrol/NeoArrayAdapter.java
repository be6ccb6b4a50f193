/*
 * Spinner adapter over a list of strings that builds each drop-down row from the neo_spinner_item
 * layout and picks its background by position, giving the open list distinct first, middle, last
 * or single-item shapes. getDropDownView hands every row to getCustomView, while the closed
 * spinner view is left to ArrayAdapter's default built from the given text view resource.
 */
package lordetro.rpbluetoothcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter pro rozbalovací spinner.
 */

public class NeoArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * The same list passed to the superclass; getCustomView reads each row's text and the list
     * size from it directly.
     */
    private List<String> objects;

    public NeoArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.neo_spinner_item, parent, false);
        TextView checkBox = view.findViewById(R.id.spinnerItem);
        checkBox.setText(objects.get(position));

        // Background choice by position. With three items, position 0 gets the first-item shape, 1
        // the middle shape and 2 the last-item shape. A one-item list gets the single-item shape
        // at position 0.
        if (position == 0) {
            if (objects.size() == 1)
                checkBox.setBackground(getContext().getResources().getDrawable(R.drawable.a_spinner_dropdown_bg_only));
            else
                checkBox.setBackground(getContext().getResources().getDrawable(R.drawable.a_spinner_dropdown_bg_first));
        }
        else if (position == objects.size() - 1)
            checkBox.setBackground(getContext().getResources().getDrawable(R.drawable.a_spinner_dropdown_bg_last));
        else
            checkBox.setBackground(getContext().getResources().getDrawable(R.drawable.a_spinner_dropdown_bg));

        return view;
    }
}
