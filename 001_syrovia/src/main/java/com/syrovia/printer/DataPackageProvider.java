package com.syrovia.printer;

import com.syrovia.data.DataPackets;

/**
 * Supplies the packet that ParamPackageBuilder appends after the parameter settings.
 */
public interface DataPackageProvider {
    public DataPackets.Packet getDataPackage();
}
