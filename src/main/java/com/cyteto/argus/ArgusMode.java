package com.cyteto.argus;

/**
 * How the classic (legacy) access level relates to the Argus level.
 */
public enum ArgusMode {

    /** The classic level decides. */
    CLASSIC,
    /** Argus decides; the classic level is shown for information only. */
    ARGUS,
    /** The classic level is a floor under the Argus level. */
    COMBINE

}
