package com.zaldator.erp.sho.share.function;

/**
 * <p>Title: DoubleAccumulating</p>
 * <p>Description:double reduce interface</p>
 */
@FunctionalInterface
public interface DoubleAccumulating {
    /**
     * reduce double value
     * @param accumulated the accumulated value, starting with the first value (or {@code identity} if specified).
     * @param value the next element
     * @return  {@code operator(accumulated, value)}
     */
    double reduce(double accumulated, double value);
}
