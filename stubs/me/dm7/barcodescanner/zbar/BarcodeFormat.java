// Stand-in for the ZBar barcode formats (name() is what the code reads).
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    QRCODE, EAN13, CODE128, PDF417
}
