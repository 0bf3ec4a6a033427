// Stand-in for custombuttons' GoogleSignInButton (com.shobhitpuri.custombuttons): a plain Button labelled "Google".
package com.shobhitpuri.custombuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GoogleSignInButton extends Button {

    public GoogleSignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Google");
    }
}
