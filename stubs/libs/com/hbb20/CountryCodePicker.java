// Stand-in for the CountryCodePicker library (com.hbb20; its served releases need AndroidX, which
// clashes with the support library): a view showing the selected country's calling code, e.g.
// "+48". The region's calling code and the number check hand on to libphonenumber.
package com.hbb20;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class CountryCodePicker extends TextView {

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private String defaultNameCode = "US";
    private String selectedNameCode = defaultNameCode;
    private boolean showPhoneCode = true;
    private boolean showNameCode = true;
    private boolean numberAutoFormatting = true;
    private EditText numberField;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    public void setDefaultCountryUsingNameCode(String nameCode) {
        defaultNameCode = nameCode.toUpperCase();
    }

    public void resetToDefaultCountry() {
        selectedNameCode = defaultNameCode;
        refresh();
    }

    /** The view shows the calling code, "+48". */
    public void setShowPhoneCode(boolean show) {
        showPhoneCode = show;
        refresh();
    }

    /** The view shows the country's name code, "(PL)". */
    public void showNameCode(boolean show) {
        showNameCode = show;
        refresh();
    }

    public void setNumberAutoFormattingEnabled(boolean enabled) {
        numberAutoFormatting = enabled;
    }

    /** The field that holds the number without its calling code. */
    public void registerCarrierNumberEditText(EditText editText) {
        numberField = editText;
        if (numberAutoFormatting) {
            editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher(selectedNameCode));
        }
    }

    /** The registered field's number is valid for the selected country. */
    public boolean isValidFullNumber() {
        if (numberField == null) {
            return false;
        }
        try {
            return phoneUtil.isValidNumberForRegion(phoneUtil.parse(numberField.getText().toString(), selectedNameCode), selectedNameCode);
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** The calling code without "+", e.g. "48". */
    public String getSelectedCountryCode() {
        return String.valueOf(phoneUtil.getCountryCodeForRegion(selectedNameCode));
    }

    private void refresh() {
        String text = showNameCode ? "(" + selectedNameCode + ") " : "";
        setText(showPhoneCode ? text + "+" + getSelectedCountryCode() : text.trim());
    }
}
