// Stand-in for MultiStateToggleButton (org.honorato.multistatetogglebutton): one Button per state
// from the layout's android:entries; the selected state's button takes the first color, the others
// the second; a tap selects a state and tells the listener. Not the real library.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class MultiStateToggleButton extends ToggleButton {

    private final List<Button> buttons = new ArrayList<>();
    private int value = -1;
    private int selectedColor = Color.DKGRAY;
    private int unselectedColor = Color.LTGRAY;

    public MultiStateToggleButton(Context context) {
        super(context);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                final int position = i;
                Button button = new Button(context);
                button.setText(entries[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setValue(position);
                        if (listener != null) {
                            listener.onValueChanged(position);
                        }
                    }
                });
                buttons.add(button);
                addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        refresh();
    }

    public void setValue(int value) {
        this.value = value;
        refresh();
    }

    public int getValue() {
        return value;
    }

    public void setColorRes(int selectedColorRes, int unselectedColorRes) {
        selectedColor = ContextCompat.getColor(getContext(), selectedColorRes);
        unselectedColor = ContextCompat.getColor(getContext(), unselectedColorRes);
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Button button : buttons) {
            button.setEnabled(enabled);
        }
    }

    private void refresh() {
        for (int i = 0; i < buttons.size(); i++) {
            boolean selected = i == value;
            buttons.get(i).setSelected(selected);
            buttons.get(i).setBackgroundColor(selected ? selectedColor : unselectedColor);
            buttons.get(i).setTextColor(selected ? Color.WHITE : Color.BLACK);
        }
    }
}
