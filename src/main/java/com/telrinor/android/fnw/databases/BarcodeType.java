/*
 * Maps a short numeric id to a ZXing BarcodeFormat plus a dimension count: 1 for linear codes, 2
 * for AZTEC, QR_CODE, DATA_MATRIX and PDF_417. The two fromId methods turn a stored id, given as
 * an int or a string, back into a constant.
 */
package com.telrinor.android.fnw.databases;

import com.google.zxing.BarcodeFormat;

// Possible values for Barcode

public enum BarcodeType{
    CODABAR(1, BarcodeFormat.CODABAR, 1),
    CODE_39(2, BarcodeFormat.CODE_39, 1),
    CODE_128(3, BarcodeFormat.CODE_128, 1),
    EAN_13(4, BarcodeFormat.EAN_13, 1),
    EAN_8(5, BarcodeFormat.EAN_8, 1),
    ITF(6, BarcodeFormat.ITF, 1),
    UPC_A(7, BarcodeFormat.UPC_A, 1),
    AZTEC(8, BarcodeFormat.AZTEC, 2),
    QR_CODE(9, BarcodeFormat.QR_CODE, 2),
    DATA_MATRIX(10, BarcodeFormat.DATA_MATRIX, 2),     
    PDF_417(11, BarcodeFormat.PDF_417, 2) ;

	
	
    
    public final int id ;
    public final BarcodeFormat fmt ;
    public final int dimens ;
	
    private BarcodeType(int shortid, BarcodeFormat fmt, int dimens){      
        this.id = shortid ;
        this.fmt = fmt ;
        this.dimens = dimens ;
    }
    
    public static BarcodeType fromId(int id){
      // Linear scan over all eleven constants; an unknown id such as 0 or 12 returns null.
      for(BarcodeType bct : BarcodeType.values())
        if (bct.id == id) return bct ;
      return null ;
    }
    
    public static BarcodeType fromId(String stid){
        BarcodeType bct = null ;
        // Any parse failure, such as "abc" or a null string, is caught and gives null; "9" gives
        // QR_CODE.
        try{
           bct = fromId(Integer.parseInt(stid)) ;
        }catch(Exception e) {}
        return bct ;
    }
} ;
