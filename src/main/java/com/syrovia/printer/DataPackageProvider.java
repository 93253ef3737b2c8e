/*
 * Declares a single source of a DataBuffer.ChunkList, which ParamPackageBuilder appends after its
 * parameter packets.
 */
package com.syrovia.printer;

import com.syrovia.data.DataBuffer;

public interface DataPackageProvider {
    public DataBuffer.ChunkList getDataPackage();
}
