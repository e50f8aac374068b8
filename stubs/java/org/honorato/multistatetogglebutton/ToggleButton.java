// Stand-in for MultiStateToggleButton's ToggleButton base class (org.honorato.multistatetogglebutton):
// holds the value-changed listener; not the real library.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ToggleButton extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    protected OnValueChangedListener listener;

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }
}
