package org.ta.easy.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/**
 * An on/off switch that can be a menu item's action view (hence the Context constructor). Only the
 * user's toggles reach the listener: setting the state from code does not.
 */
public class CustomSwitch extends SwitchCompat implements CompoundButton.OnCheckedChangeListener {

    public enum State {
        ON, OFF
    }

    public interface OnCheckedListener {
        void onChecked(CompoundButton buttonView, State state);
    }

    private OnCheckedListener mListener;
    // True while setSwitcherState changes the state, so the change is not reported.
    private boolean mSilent = false;

    public CustomSwitch(Context context) {
        super(context);
        // The switch listens to itself. Another setOnCheckedChangeListener call would replace this
        // and stop all reports.
        setOnCheckedChangeListener(this);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(this);
    }

    public void setSwitcherState(State state) {
        mSilent = true;
        // setChecked calls back synchronously, so the flag is still set when onCheckedChanged
        // runs. Setting the current state calls back not at all.
        setChecked(state == State.ON);
        mSilent = false;
    }

    public void setSwitcherStateListener(OnCheckedListener listener) {
        mListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes made through setSwitcherState are dropped here. Every other change, including a
        // plain setChecked, is reported.
        if (!mSilent && mListener != null)
            mListener.onChecked(buttonView, isChecked ? State.ON : State.OFF);
    }
}
