/*
 * Holds one workflow record as fifteen text values that are fixed once the constructor runs;
 * nothing here reads, parses or changes them afterward.
 */
package ibase.android.JaiJawan.workflow;

/**
 * The class is final and every field is final, so an instance cannot be subclassed or altered
 * after construction and can be shared by reference.
 */
public final class WorkFlowModel {

    public final String sIGNFOR;

    public final String cONTEXT1;

    public final String cONTEXT2;

    public final String cONTEXT3;

    /**
     * Kept as a plain string like every field, so no format is checked here.
     */
    public final String cREATEDATE;

    public final String rOLECODESIGN;

    public final String rEFSER;

    public final String rEFID;

    public final String lINENO;

    public final String sIGNSTATUS;

    public final String oBJNAME;

    public final String uSERINPUT;

    public final String wRKFLWOPT;

    public final String uPDATE_FLAG;

    public final String SIGNREMARKS;


    /**
     * Arguments are stored as given, with no null or empty checks; since all fifteen are strings,
     * swapped arguments compile silently, so callers must match positions exactly.
     */
    public WorkFlowModel(final String sIGNFOR, final String cONTEXT1, final String cONTEXT2,
                         final String cONTEXT3, final String cREATEDATE, final String rOLECODESIGN,
                         final String rEFSER, final String rEFID, final String lINENO,
                         final String sIGNSTATUS, final String oBJNAME, final String uSERINPUT,
                         final String wRKFLWOPT, final String uPDATE_FLAG, final String SIGNREMARKS) {
        this.sIGNFOR = sIGNFOR;
        this.cONTEXT1 = cONTEXT1;
        this.cONTEXT2 = cONTEXT2;
        this.cONTEXT3 = cONTEXT3;
        this.cREATEDATE = cREATEDATE;
        this.rOLECODESIGN = rOLECODESIGN;
        this.rEFSER = rEFSER;
        this.rEFID = rEFID;
        this.lINENO = lINENO;
        this.sIGNSTATUS = sIGNSTATUS;
        this.oBJNAME = oBJNAME;
        this.uSERINPUT = uSERINPUT;
        this.wRKFLWOPT = wRKFLWOPT;
        this.uPDATE_FLAG = uPDATE_FLAG;
        this.SIGNREMARKS = SIGNREMARKS;
    }
}
