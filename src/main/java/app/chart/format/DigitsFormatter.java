/*
 * Formats floats with digit grouping and a fixed number of decimal places, chosen once in the
 * constructor.
 */
package app.chart.format;

import java.text.DecimalFormat;

public class DigitsFormatter extends ValueFormatter {
    protected DecimalFormat decimalFormat;
    protected int digits;

    public DigitsFormatter(int digits) {
        this.digits = digits;
        StringBuffer stringBuffer = new StringBuffer();
        // With digits 2, the suffix is ".00", giving the pattern "###,###,###,##0.00", so 1234.5
        // prints as "1,234.50" with comma grouping. Zero or negative digits leave no decimal part.
        for (int i = 0; i < digits; i++) {
            if (i == 0) {
                stringBuffer.append(".");
            }
            stringBuffer.append("0");
        }
        this.decimalFormat = new DecimalFormat("###,###,###,##0" + stringBuffer.toString());
    }

    @Override
    public String format2(float f) {
        return this.decimalFormat.format(f);
    }

    public int getDigits() {
        return this.digits;
    }
}
