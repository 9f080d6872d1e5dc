/*
 * Interface for converting between Java values and bytes according to a MetaDataDataType, with
 * string properties set by name. The attribute constants give the property names that setProperty
 * accepts for encoding, padding, alignment, digits, sign and radix.
 */
package com.dc.governance.metadata.interfaces.storemode;

import com.dc.governance.metadata.impls.storemode.MetaDataDataType;

public interface IDataStoreMode {
    public final static String ENCODING_ATTR = "encoding";
    public final static String FILL_CHAR_ATTR = "fill_char";
    public final static String LEFT_ALIGN_ATTR = "left_align";
    public final static String WITH_DIGIT_ATTR = "with_digit";
    public final static String WITH_PLUS_SIGN_ATTR = "with_plus_sign";
    public final static String RADIX_ATTR = "radix";

    byte[] toBytes(Object value, MetaDataDataType type);

    <T> T toValue(byte[] buff, MetaDataDataType type);

    void setProperty(String name, String value);
}
