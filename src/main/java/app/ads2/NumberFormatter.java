package app.ads2;

import java.text.DecimalFormatSymbols;

/** Writes the digits of a text (such as a note's date) with the digits of the user's locale. */
public enum NumberFormatter {
    INSTANCE;

    public String format(String text) {
        if (text == null) return "";
        char zero = DecimalFormatSymbols.getInstance().getZeroDigit();
        if (zero == '0') return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return out.toString();
    }
}
