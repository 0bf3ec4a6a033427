// Stand-in for CountryCodePicker (com.hbb20): shows the country code (Iran, 98) and reads the carrier number field.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class CountryCodePicker extends TextView {

    /**
     * Fixed at 98 here, while the library lets the user choose the country.
     */
    private final String selectedCountryCode = "98";
    private EditText carrierNumberEditText;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+" + selectedCountryCode);
    }

    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
    }

    public String getSelectedCountryCode() {
        return selectedCountryCode;
    }

    public boolean isValidFullNumber() {
        String number = nationalNumber();
        // This is a bare pattern check, while the library validates through libphonenumber.
        return number.matches("[1-9]\\d{9}");
    }

    public String getFullNumber() {
        return selectedCountryCode + nationalNumber();
    }

    private String nationalNumber() {
        String digits = carrierNumberEditText.getText().toString().replaceAll("[^0-9]", "");
        return digits.startsWith("0") ? digits.substring(1) : digits;
    }
}
