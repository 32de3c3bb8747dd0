package co.quarofen.scannerapp.utils;

/**
 * The ID card a document was scanned as; it names the document and its analytics event.
 */
public enum DocumentType {
    AADHAAR, DRIVING_LICENSE, PAN, VOTER_ID, BUSINESS_CARD
}
