/*
 * Formats floats like DigitsFormatter, except the decimal count can change after construction.
 * setDigits rebuilds the DecimalFormat, and later format2 calls use it.
 */
package app.chart.format;

import java.text.DecimalFormat;

public class SettableDigitsFormatter extends ValueFormatter {
    protected DecimalFormat decimalFormat;
    protected int digits;

    public SettableDigitsFormatter(int digits) {
        setDigits(digits);
    }

    @Override
    public String format2(float f) {
        return this.decimalFormat.format(f);
    }

    /**
     * The pattern is rebuilt on every call. For example, setDigits(1) gives "###,###,###,##0.0",
     * so 3.14 then prints as "3.1".
     */
    public void setDigits(int digits) {
        this.digits = digits;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < digits; i++) {
            if (i == 0) {
                stringBuffer.append(".");
            }
            stringBuffer.append("0");
        }
        this.decimalFormat = new DecimalFormat("###,###,###,##0" + stringBuffer.toString());
    }
}
