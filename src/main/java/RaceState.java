public class RaceState {
    boolean flagA;
    byte byteB;
    byte byteC;
    byte byteD;
    byte byteE;
    int intF;
    int intG;
    int intH;
    byte byteI;
    byte byteJ;
    int intK;
    byte byteL;
    int intM;
    boolean flagN;
    boolean flagO;
    boolean flagP;
    boolean flagQ;
    byte byteR;
    int intS;
    byte byteT;
    byte byteU;
    byte byteV;
    byte byteW;
    byte byteX;
    byte byteY;
    byte byteZ;
    byte bytesAa[];
    byte byteBa;
    int intCa;
    int intDa;
    byte byteEa;
    byte byteFa;
    int intGa;
    byte byteHa;
    byte byteIa;
    boolean flagJa;
    boolean flagKa;
    boolean flagLa;
    byte byteMa;
    byte byteNa;
    
    /**
     * Fields that mean "not set" start at -1; bytesAa always holds three entries, of which
     * RaceLoader reads indexes 1 and 2.
     */
    public RaceState() {
        byteE = -1;
        intH = 0;
        intS = -1;
        bytesAa = new byte[3];
        byteBa = -1;
        intDa = -1;
        byteEa = -1;
        byteFa = -1;
        byteR = -1;
        flagJa = false;
        flagKa = false;
        flagLa = false;
        byteMa = -1;
        byteNa = -1;
    }
}
