/*
 * Models a fixed set of 40 currency names as singleton constants that work like an enum.
 * fromString turns text into one of the constants, toString gives back the exact text, and
 * compareTo orders constants by the order they are declared in. That order comes from a static
 * counter that each constant takes a number from as the class is initialized.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class TipMonType implements Comparable {

    public static TipMonType fromString(String enumValue) throws LtInvalidValueException {
        // The input is collapsed once, and that collapsed form is then checked against each
        // constant. Every constant's text already has single spaces, so "DOLAR   USA" with extra
        // inner spaces should still match DOLAR USA after collapsing. The match uses equals, so
        // case counts: "euro" does not match EURO.
        final String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

        // The checks run in declaration order and stop at the first hit. Each constant's text is
        // unique, so the order only changes speed, not the result. The method returns the shared
        // instance, so results can be compared with ==.
        if (BOLIVAR.toString().equals(enumCollapsedValue)) {
            return BOLIVAR;
        }

        if (BOLIVIANO.toString().equals(enumCollapsedValue)) {
            return BOLIVIANO;
        }

        if (CHELIN.toString().equals(enumCollapsedValue)) {
            return CHELIN;
        }

        if (CORONASpaceDIN.toString().equals(enumCollapsedValue)) {
            return CORONASpaceDIN;
        }

        if (CORONASpaceNOR.toString().equals(enumCollapsedValue)) {
            return CORONASpaceNOR;
        }

        if (CORONASpaceSC.toString().equals(enumCollapsedValue)) {
            return CORONASpaceSC;
        }

        if (CRUZEIROSpaceREAL.toString().equals(enumCollapsedValue)) {
            return CRUZEIROSpaceREAL;
        }

        if (DIRHAM.toString().equals(enumCollapsedValue)) {
            return DIRHAM;
        }

        if (DOLARSpaceAUST.toString().equals(enumCollapsedValue)) {
            return DOLARSpaceAUST;
        }

        if (DOLARSpaceCAN.toString().equals(enumCollapsedValue)) {
            return DOLARSpaceCAN;
        }

        if (DOLARSpaceHK.toString().equals(enumCollapsedValue)) {
            return DOLARSpaceHK;
        }

        if (DOLARSpaceNZ.toString().equals(enumCollapsedValue)) {
            return DOLARSpaceNZ;
        }

        if (DOLARSpaceSIN.toString().equals(enumCollapsedValue)) {
            return DOLARSpaceSIN;
        }

        if (DOLARSpaceTAI.toString().equals(enumCollapsedValue)) {
            return DOLARSpaceTAI;
        }

        if (DOLARSpaceUSA.toString().equals(enumCollapsedValue)) {
            return DOLARSpaceUSA;
        }

        if (DRACMA.toString().equals(enumCollapsedValue)) {
            return DRACMA;
        }

        if (ESCUDO.toString().equals(enumCollapsedValue)) {
            return ESCUDO;
        }

        if (EURO.toString().equals(enumCollapsedValue)) {
            return EURO;
        }

        if (FLORIN.toString().equals(enumCollapsedValue)) {
            return FLORIN;
        }

        if (FRANCOSpaceBEL.toString().equals(enumCollapsedValue)) {
            return FRANCOSpaceBEL;
        }

        if (FRANCOSpaceFR.toString().equals(enumCollapsedValue)) {
            return FRANCOSpaceFR;
        }

        if (FRANCOSpaceSZ.toString().equals(enumCollapsedValue)) {
            return FRANCOSpaceSZ;
        }

        if (GUARANI.toString().equals(enumCollapsedValue)) {
            return GUARANI;
        }

        if (LIBRASpaceEST.toString().equals(enumCollapsedValue)) {
            return LIBRASpaceEST;
        }

        if (LIRA.toString().equals(enumCollapsedValue)) {
            return LIRA;
        }

        if (MARCOSpaceAL.toString().equals(enumCollapsedValue)) {
            return MARCOSpaceAL;
        }

        if (MARCOSpaceFIN.toString().equals(enumCollapsedValue)) {
            return MARCOSpaceFIN;
        }

        if (NUEVOSpaceSOL.toString().equals(enumCollapsedValue)) {
            return NUEVOSpaceSOL;
        }

        if (OTRASSpaceMONEDAS.toString().equals(enumCollapsedValue)) {
            return OTRASSpaceMONEDAS;
        }

        if (PESETA.toString().equals(enumCollapsedValue)) {
            return PESETA;
        }

        if (PESO.toString().equals(enumCollapsedValue)) {
            return PESO;
        }

        if (PESOSpaceCL.toString().equals(enumCollapsedValue)) {
            return PESOSpaceCL;
        }

        if (PESOSpaceCOL.toString().equals(enumCollapsedValue)) {
            return PESOSpaceCOL;
        }

        if (PESOSpaceMEX.toString().equals(enumCollapsedValue)) {
            return PESOSpaceMEX;
        }

        if (PESOSpaceURUG.toString().equals(enumCollapsedValue)) {
            return PESOSpaceURUG;
        }

        if (RAND.toString().equals(enumCollapsedValue)) {
            return RAND;
        }

        if (RENMINBI.toString().equals(enumCollapsedValue)) {
            return RENMINBI;
        }

        if (RUPIA.toString().equals(enumCollapsedValue)) {
            return RUPIA;
        }

        if (SUCRE.toString().equals(enumCollapsedValue)) {
            return SUCRE;
        }

        if (YEN.toString().equals(enumCollapsedValue)) {
            return YEN;
        }
        // The message shows the raw enumValue, not the collapsed one, so the text the caller
        // passed is what appears in the error.
        throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.TipMonType [" + enumValue + "]");
    }

    public String toString() {
        return _enumValue;
    }

    /**
     * Subtracting the two ordinals gives a negative, zero or positive result. For example, BOLIVAR
     * (0) compared with EURO (17) gives -17. The cast throws ClassCastException for any object
     * that is not a TipMonType. Ordinals only run from 0 to 39, so the subtraction cannot
     * overflow.
     */
    public int compareTo(Object o) {
        return _ordinal - ((TipMonType) o)._ordinal;
    }

    /**
     * This is declared above every constant, so its initializer to 0 runs before the first
     * constant is built. The constants then take 0, 1, 2 and so on. If it were moved below them,
     * the reset to 0 would run after they had taken their numbers.
     */
    private static int _nextOrdinal = 0;

    /**
     * Instance initializers run before the constructor body, so each new instance takes the
     * current counter value and then moves it on by one. Because the constructor is private, the
     * only instances are the constants below, which take ordinals 0 to 39 in declaration order.
     */
    private final int _ordinal = _nextOrdinal++;

    /**
     * This is the exact text used by fromString and toString. Names with a space, such as "CORONA
     * DIN", are stored here with the space, while their field names spell it out as Space.
     */
    private final String _enumValue;

    /**
     * The constructor is private, so no code outside this class can add a value. This keeps the
     * set closed and the ordinals dense.
     */
    private TipMonType(String name) {
        _enumValue = name;
    }

    /**
     * BOLIVAR is built first and gets ordinal 0. Moving any constant in this list changes what
     * compareTo returns for it.
     */
    public static final TipMonType BOLIVAR = new TipMonType("BOLIVAR");

    public static final TipMonType BOLIVIANO = new TipMonType("BOLIVIANO");

    public static final TipMonType CHELIN = new TipMonType("CHELIN");

    public static final TipMonType CORONASpaceDIN = new TipMonType("CORONA DIN");

    public static final TipMonType CORONASpaceNOR = new TipMonType("CORONA NOR");

    public static final TipMonType CORONASpaceSC = new TipMonType("CORONA SC");

    public static final TipMonType CRUZEIROSpaceREAL = new TipMonType("CRUZEIRO REAL");

    public static final TipMonType DIRHAM = new TipMonType("DIRHAM");

    public static final TipMonType DOLARSpaceAUST = new TipMonType("DOLAR AUST");

    public static final TipMonType DOLARSpaceCAN = new TipMonType("DOLAR CAN");

    public static final TipMonType DOLARSpaceHK = new TipMonType("DOLAR HK");

    public static final TipMonType DOLARSpaceNZ = new TipMonType("DOLAR NZ");

    public static final TipMonType DOLARSpaceSIN = new TipMonType("DOLAR SIN");

    public static final TipMonType DOLARSpaceTAI = new TipMonType("DOLAR TAI");

    public static final TipMonType DOLARSpaceUSA = new TipMonType("DOLAR USA");

    public static final TipMonType DRACMA = new TipMonType("DRACMA");

    public static final TipMonType ESCUDO = new TipMonType("ESCUDO");

    public static final TipMonType EURO = new TipMonType("EURO");

    public static final TipMonType FLORIN = new TipMonType("FLORIN");

    public static final TipMonType FRANCOSpaceBEL = new TipMonType("FRANCO BEL");

    public static final TipMonType FRANCOSpaceFR = new TipMonType("FRANCO FR");

    public static final TipMonType FRANCOSpaceSZ = new TipMonType("FRANCO SZ");

    public static final TipMonType GUARANI = new TipMonType("GUARANI");

    public static final TipMonType LIBRASpaceEST = new TipMonType("LIBRA EST");

    public static final TipMonType LIRA = new TipMonType("LIRA");

    public static final TipMonType MARCOSpaceAL = new TipMonType("MARCO AL");

    public static final TipMonType MARCOSpaceFIN = new TipMonType("MARCO FIN");

    public static final TipMonType NUEVOSpaceSOL = new TipMonType("NUEVO SOL");

    /**
     * This catch-all value still sorts by where it is declared, between NUEVO SOL (27) and PESETA
     * (29), not at the end.
     */
    public static final TipMonType OTRASSpaceMONEDAS = new TipMonType("OTRAS MONEDAS");

    public static final TipMonType PESETA = new TipMonType("PESETA");

    public static final TipMonType PESO = new TipMonType("PESO");

    public static final TipMonType PESOSpaceCL = new TipMonType("PESO CL");

    public static final TipMonType PESOSpaceCOL = new TipMonType("PESO COL");

    public static final TipMonType PESOSpaceMEX = new TipMonType("PESO MEX");

    public static final TipMonType PESOSpaceURUG = new TipMonType("PESO URUG");

    public static final TipMonType RAND = new TipMonType("RAND");

    public static final TipMonType RENMINBI = new TipMonType("RENMINBI");

    public static final TipMonType RUPIA = new TipMonType("RUPIA");

    public static final TipMonType SUCRE = new TipMonType("SUCRE");

    /**
     * YEN is built last and takes ordinal 39, so it compares greater than every other constant.
     */
    public static final TipMonType YEN = new TipMonType("YEN");
}
