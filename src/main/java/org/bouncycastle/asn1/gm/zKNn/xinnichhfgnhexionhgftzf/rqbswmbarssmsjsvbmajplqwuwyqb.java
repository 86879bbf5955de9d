/*
 * Declares a final class holding seven public integer constants and no behaviour.
 */
package org.bouncycastle.asn1.gm.zKNn.xinnichhfgnhexionhgftzf;

public final class rqbswmbarssmsjsvbmajplqwuwyqb
{

    /**
     * Compile-time constants get inlined into callers, so changing a value requires recompiling
     * them.
     */
    public static final int GIYFKHBAOP = -530434249,
            IEPGUNQZNL = -1139734100,
            SCUFVKMHDH = 1694290848,
            SLFFRUPMIK = 2112944593,
            TCIQVRRXOK = 1459947971,
            WBODIOUKDU = -2128403354,
            WDLYPHAQPX = 2059358193;


}
