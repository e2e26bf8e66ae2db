/*
 * Subclasses SwitchPreference without changing its behaviour, providing only the
 * context-and-attributes constructor used when a preference is inflated from XML.
 */
package com.evlenex.vhscamlite.app;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * The switch that the settings screen uses for the spoofed date.
 */
public class CustomSwitchPreference extends SwitchPreference {
    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
