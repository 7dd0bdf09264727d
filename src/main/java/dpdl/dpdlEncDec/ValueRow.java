/*
 * Builds a row of default values, one per declared Type. Ints get 0, longs 0L, strings the text
 * "null", chars 'a', the byte type a TypeMarker of 0 and the image type a new DpdlToken. Any other
 * type leaves its slot null.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlToken;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlDpdlEngine.TypeMarker;

final class ValueRow {

    public Object[] values;

    /**
     * parmArr needs at least parmMax entries, because each index below parmMax is read.
     */
    public ValueRow(Type[] parmArr, int parmMax){
        this.values= new Object[parmMax];

        // Every branch advances j exactly once, so j always equals i and slot i holds the default
        // for type i.
        int j= 0;
        // fill each slot with a default value of its declared type
        for(int i= 0;i < parmMax;i++){
            if( Type.isIntType(parmArr[i].type_) ) {
                this.values[j] = new Integer(0);
                j++;
            }
            else if( Type.isStringType(parmArr[i].type_) ){ 
                // This is the four-character text "null", not a null reference.
                this.values[j] = new String("null"); 
                j++;
            }
            else if( Type.isCharType(parmArr[i].type_) ){ 
                this.values[j] = new Character('a'); 
                j++;
            }
            else if( Type.isLongType(parmArr[i].type_) ){ 
                this.values[j] = new Long(0L); 
                j++;
            }
            else if( Type.isByteType(parmArr[i].type_) ){
                this.values[j] = new TypeMarker((byte)0);  
                j++;
            }
            else if( Type.isImageType(parmArr[i].type_) ){
                this.values[j] = new DpdlToken();
                j++;
            }
            // a type without a default keeps its slot null
            else j++;
        }
    }
}
