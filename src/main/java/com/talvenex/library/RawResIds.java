/*
 * Holds the raw resource identifier from which SvgTileLayout reads its SVG template.
 */
package com.talvenex.library;

public final class RawResIds {
    public static final int svgRawRes = 2131689488;
}
