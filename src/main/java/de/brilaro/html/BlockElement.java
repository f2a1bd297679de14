package de.brilaro.html;

/**
 * A block of text of an HTML document.
 */
public final class BlockElement {

    private BlockElement() {
    }

    /**
     * Places the inline content of a block.
     */
    public static final class InlineElementLayouter {

        private InlineElementLayouter() {
        }

        /**
         * The alignment of the lines in the block; its CSS text-align value is {@link #getCssAlign()}.
         */
        public enum Mode {
            LEFT("left"), CENTER("center"), RIGHT("right"), TOP_LEFT("left");

            private final String mCss;

            Mode(String css) {
                mCss = css;
            }

            public String getCssAlign() {
                return mCss;
            }
        }
    }
}
