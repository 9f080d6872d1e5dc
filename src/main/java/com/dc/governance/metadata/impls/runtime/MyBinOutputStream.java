package com.dc.governance.metadata.impls.runtime;

import java.io.ByteArrayOutputStream;

/**
 * The byte buffer that FixPack writes a packed message into.
 */
public class MyBinOutputStream extends ByteArrayOutputStream {
}
