package com.cyteto.argus;

/**
 * Access levels in ascending order; a higher level includes the lower ones.
 *
 * <p>{@link #toString()} is the constant name: renderers parse {@code "=> NAME"} back with
 * {@code valueOf}.
 */
public enum AccessLevel {

    NO_ACCESS( 0, "#e0e0e0", "#616161" ),
    EXISTENCE( 1, "#cfd8dc", "#37474f" ),
    READ( 2, "#c8e6c9", "#1b5e20" ),
    WRITE( 3, "#bbdefb", "#0d47a1" ),
    DELETE( 4, "#ffe0b2", "#e65100" ),
    CHANGE_RIGHTS( 5, "#f8bbd0", "#880e4f" );

    private final int level;
    private final String color;
    private final String textColor;


    AccessLevel( int level, String color, String textColor ) {
        this.level = level;
        this.color = color;
        this.textColor = textColor;
    }


    /** Numeric level, 0 ({@link #NO_ACCESS}) to 5 ({@link #CHANGE_RIGHTS}). */
    public int getLevel() {
        return level;
    }


    /** CSS background colour of a level badge. */
    public String getColor() {
        return color;
    }


    /** CSS text colour of a level badge. */
    public String getTextColor() {
        return textColor;
    }


    /** True if this level is at least {@code required}. */
    public boolean grants( AccessLevel required ) {
        return level >= required.getLevel();
    }

}
