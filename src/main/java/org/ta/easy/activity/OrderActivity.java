package org.ta.easy.activity;

/**
 * Order confirmation screen (written with the screens).
 */
public class OrderActivity {

    /**
     * The limits of a price that the rider proposes, as the presenter reports them.
     */
    public static class ProposePrice {
        public boolean required;
        public double min;
        public double max;
        public double value;
        public double step;
    }
}
