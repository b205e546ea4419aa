package com.torrino.eworldtech.whendidi.chart;

/**
 * The general types of data selections that can be charted: e.g. totals, averages, maxima, for
 * count, price and quantity.
 */
public enum ChartDataType {

    COUNT_TOTAL,
    PRICE_AVERAGE,
    PRICE_TOTAL,
    PRICE_MAX,
    QUANTITY_AVERAGE,
    QUANTITY_TOTAL,
    QUANTITY_MAX,
    NONE;

    /**
     * True only for the three QUANTITY_* values; NONE and COUNT_TOTAL are neither quantity nor
     * price.
     */
    public static boolean isQuantity(ChartDataType chartDataType) {
        return chartDataType == ChartDataType.QUANTITY_MAX
                || chartDataType == ChartDataType.QUANTITY_AVERAGE
                || chartDataType == ChartDataType.QUANTITY_TOTAL;
    }

    /**
     * True only for the three PRICE_* values, so a caller can pick a price formatter for any of
     * them.
     */
    public static boolean isPrice(ChartDataType chartDataType) {
        return chartDataType == ChartDataType.PRICE_MAX
                || chartDataType == ChartDataType.PRICE_AVERAGE
                || chartDataType == ChartDataType.PRICE_TOTAL;
    }
}
